package se.melsanor.stratigraph.core.graph.cf;

import java.util.Iterator;
import java.util.NoSuchElementException;

import se.melsanor.stratigraph.core.util.Removable;

/**
 * Fast singly-linked base iterator.
 * @param <L> the link type
 * @param <V> the value type
 */
abstract class CFIterator<L, V extends Removable> implements Iterator<V>, Iterable<V> {
  /** The link for the next value. */
  protected L next;

  /** The link for the current value. */
  protected L prev;

  /**
   * Creates an iterator with next == null.
   */
  public CFIterator() {
    this(null);
  }

  /**
   * Creates an iterator with specified next link.
   * @param next the first link
   */
  public CFIterator(L next) {
    this.next = next;
  }

  /**
   * Returns true if the iteration has more elements.
   */
  public final boolean hasNext() {
    if (next != null)
      return true;
    return false;
  }

  /**
   * Returns this iterator.
   */
  public final Iterator<V> iterator() {
    return this;
  }

  /**
   * Returns the next element in the iteration.
   */
  public final V next() {
    if (next == null)
      throw new NoSuchElementException();

    // The value is read before advancing, and prev keeps the link of the value just returned.
    V value = value(next);
    prev = next;
    next = nextLink(next);
    return value;
  }

  /**
   * Unlinks the links and removes the value last returned by next from the underlying collection.
   */
  public final void remove() {
    unlink(next, prev);
    value(prev).unlink();
  }

  /**
   * Returns the next link.
   */
  protected abstract L nextLink(L link);

  /**
   * Unlinks the previous and next link.
   * @param next the link to unlink.
   * @param prev the previous link.
   */
  protected void unlink(L next, L prev) {
  }

  /**
   * Returns the value of the link.
   */
  protected abstract V value(L link);

  @Override
  protected void finalize() throws Throwable {
    next = prev = null;
  }
}
