/*
 * Base for extension plugins: loaded and unloaded do nothing, and handleRequest answers every
 * request with an error result unless a subclass overrides it.
 */
package se.melsanor.stratigraph.core.plugin;

import se.melsanor.stratigraph.core.util.WindowID;

public abstract class Extension extends Plugin<ExtensionSignature> {
	
	public Extension(WindowID winID, ExtensionSignature plugin)
			throws PluginException {
		super(winID, plugin);
	}
	
	public Result handleRequest(Request request) {
		return Result.error(new PluginException(
				"The extension has neglected this request and "
				+ "did not return a valid result."));
	}
	
	public void loaded() throws PluginException {}
	
	public void unloaded() throws PluginException {}
	
}
