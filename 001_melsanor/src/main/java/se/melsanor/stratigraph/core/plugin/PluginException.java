package se.melsanor.stratigraph.core.plugin;

/**
 * Exception signalling a problem with a plugin.
 */
public class PluginException extends Exception {

	/**
	 * Keep this value fixed so previously serialized instances stay readable.
	 */
	private static final long serialVersionUID = 3258417231124576311L;

	public PluginException() {
		super();
	}
	
	public PluginException(String msg) {
		super(msg);
	}
	
}
