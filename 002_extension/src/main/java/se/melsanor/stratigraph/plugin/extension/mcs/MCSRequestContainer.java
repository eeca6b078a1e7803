package se.melsanor.stratigraph.plugin.extension.mcs;

import se.melsanor.stratigraph.core.plugin.Result;
import se.melsanor.stratigraph.core.util.DataContainer;

/**
 * MCSRequestContainer used in the MCS extension to be able to compile MCS-data 
 * from the MCS Toolbox extension.
 */
public interface MCSRequestContainer extends DataContainer {
	/**
     * Executes the request with the specified parameters
     * @param toolbox the <code>MCSToolboxExtension</code> instance responsible for executing the request
     * @return the result of the call
     */
	public Result execute(MCSToolboxExtension toolbox);
	
}
