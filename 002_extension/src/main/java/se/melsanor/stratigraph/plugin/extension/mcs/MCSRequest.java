package se.melsanor.stratigraph.plugin.extension.mcs;

import se.melsanor.stratigraph.core.plugin.Request;
import se.melsanor.stratigraph.core.util.DataContainer;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Request used in the MCS extension to be able to compile MCS-data from
 * the MCS Toolbox extension.
 */
public class MCSRequest extends Request {

	private static final long serialVersionUID = 4067478494002063711L;
	
	/**
	 * Two forms, with or without a WindowID, each passed straight to Request.
	 */
	public MCSRequest(DataContainer data) {
		super(data);
	}
		
	public MCSRequest(WindowID wid, DataContainer data) {
		super(wid, data);
	}
	
}
