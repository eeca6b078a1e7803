package se.melsanor.stratigraph.core.filter;

/**
 * An condition is defined additionally to relations.
 * An condition just a string to be presented in the user interface.
 * The rest depends on the implementation.
 */
public interface Condition {
  /**
   * Returns the label for this condition.
   * @return visualization label for this condition.
   */
  public String toString();
}
