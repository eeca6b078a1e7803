package se.melsanor.stratigraph.core.structure;

/** Thrown if there is an error in a cast. */
public class StructureCastException extends RuntimeException {

	private static final long serialVersionUID = 3618978988282884145L;

	/**
	 * Unchecked, so compareTo() can declare it without forcing callers to catch it.
	 */
	public StructureCastException() {
		super();
	}

	public StructureCastException(String s) {
		super(s);
	}

}
