package se.melsanor.stratigraph.core.plugin;

import se.melsanor.stratigraph.core.util.DataContainer;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * A request represents a message from a plugin to another plugin possibly
 * holding some data.
 */
public abstract class Request {

	/**
	 * The data of this request or null.
	 * @see Request#getData()
	 */
	public final DataContainer data;
	
	/**
	 * The id of the sender plugin.<br> 
	 */
	public final WindowID id;
	
	/**
	 * With neither sender nor data, getWinID returns null and hasData returns false.
	 */
	public Request() {
		this(null, null);
	}
	
	/**
	 * Constructs a new request with the given data.
	 * @param data The data container passed to the receiver
	 */
	public Request(DataContainer data) {
		// No sender id is set, so getWinID returns null.
		this(null, data);
	}
	
	/**
	 * Constructs a new request with the given window id.
	 * @param winID The windows id of the request sender
	 */
	public Request(WindowID winID) {
		this(winID, null);
	}
	
	/**
	 * Constructs a new request with the given window id and data.
	 * Data should be non null and non empty.
	 * @param winID The windows identification of the sender
	 * @param data The data container passed to the receiver
	 */
	public Request(WindowID winID, DataContainer data) {
		// Null data is accepted despite the documented expectation; hasData and callers must
		// handle it.
		this.data = data;
		this.id = winID;
	}
	
	/**
	 * Returns the data this request holds, possibly null.
	 * @return A data container object or null if no data is held by this object
	 */
	public DataContainer getData() {
		return data;
	}
	
	/**
	 * Returns the windows id associated with the sender of this request or null if it not set.
	 */
	public WindowID getWinID() {
		return id;
	}
	
	/**
	 * Returns whether any data of any kind is held by this request.
	 * @return True if data is non null and has data. Otherwise false.
	 */
	public boolean hasData() {
		// A container holding no data counts the same as a null one.
		if(data != null && data.hasData()) return true;
		return false;
	}
	
}
