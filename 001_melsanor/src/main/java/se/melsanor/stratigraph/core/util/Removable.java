package se.melsanor.stratigraph.core.util;

/**
 * An element that can unlink itself from the structure that holds it.
 */
public interface Removable {

	/**
	 * Unlinks this element from the elements it is linked to.
	 */
	void unlink();
}
