package se.melsanor.stratigraph.core.util;

import java.io.Serializable;

/**
 * An ordered pair of two values of the same type.
 */
public class Pair<T> implements Serializable {

	private static final long serialVersionUID = -4135772516343528468L;

	/**
	 * The first value.
	 */
	public final T first;

	/**
	 * The second value.
	 */
	public final T second;

	/**
	 * Creates a pair.
	 * 
	 * @param first
	 *            the first value
	 * @param second
	 *            the second value
	 */
	public Pair(T first, T second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * Two pairs are equal when their first values and their second values are
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Pair)) {
			return false;
		}
		final Pair<?> other = (Pair<?>) obj;
		return (first == null ? other.first == null : first.equals(other.first))
				&& (second == null ? other.second == null : second.equals(other.second));
	}

	@Override
	public int hashCode() {
		return 31 * (first == null ? 0 : first.hashCode())
				+ (second == null ? 0 : second.hashCode());
	}
}
