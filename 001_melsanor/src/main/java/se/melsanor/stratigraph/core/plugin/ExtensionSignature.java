package se.melsanor.stratigraph.core.plugin;

/**
 * Signature of an Extension plugin, which also lists the event classes the extension handles.
 */
public interface ExtensionSignature extends PluginSignature<Extension> {

    /**
     * Event types this extension handles.
     *
     * @return an array with the event classes this plugin handles
     */
    public Class<?>[] getExtensionEvents();
}
