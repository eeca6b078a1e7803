package se.melsanor.stratigraph.core.util;

/**
 * A container of data that is sent with requests and results.
 */
public interface DataContainer {

	/**
	 * @return true if this container holds any data
	 */
	boolean hasData();
}
