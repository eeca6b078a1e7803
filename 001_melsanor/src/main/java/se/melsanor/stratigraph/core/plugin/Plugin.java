package se.melsanor.stratigraph.core.plugin;

import java.util.EventListener;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.util.EventProducer;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * This is the base class for a plugin to the SG application.
 *
 * <p>A plugin is an instance created from a {@link PluginSignature}, which
 * is the static component of the plugin, and runs in a specific
 * {@link WindowID window}. Listeners, producers and the loaded state are
 * handled through the {@link PluginManager} of that window.</p>
 *
 */
public class Plugin<T extends PluginSignature<?>> implements Comparable<Plugin<?>> {

    /**
     * The signature held by this plugin.
     */
    private final T signature;

    /**
     * The {@link WindowID window} this plugin runs in.
     */
    private final WindowID winID;
    
    
    
    /**
     * Constructs this plugin with the provided window and signature.
     */
    protected Plugin(WindowID win, T sign) {
        // Neither argument is checked. Both are fixed for the plugin's lifetime.
        signature = sign;
        winID = win;
    }
    
    /**
     * Attaches the listener to {@link PluginManager} which is responsible for
     * this plugin.
     */
    protected final void attachListener(EventListener l) {
        // This goes through getWinID(), which is not final. An override changes which window's
        // manager receives the listener.
        PluginManager.attachListener(getWinID(), l);
    }
    
    /**
     * Attaches the producer to {@link PluginManager} which is responsible for
     * this plugin.
     */
    protected final void attachProducer(EventProducer p) {
        PluginManager.attachProducer(getWinID(), p);
    }

    /**
     * Detaches the listener from {@link PluginManager} which is responsible for
     * this plugin.
     */
    protected final void detachListener(EventListener l) {
        PluginManager.detachListener(getWinID(), l);
    }
    
    /**
     * Detaches the producer from {@link PluginManager} which is responsible for
     * this plugin.
     */
    protected final void detachProducer(EventProducer p) {
        PluginManager.detachProducer(getWinID(), p);
    }
    
    /**
     * Clears any messages this plugin routes to its {@link PluginSignature signature}.
     */
    public final void clearMessages() {
        getSignature().clearMessages();
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see PluginSignature#compareTo(Object)
     */
    public int compareTo(Plugin<?> o) {
        // Only signatures are compared, so the same signature loaded in two windows compares as
        // equal.
        return getSignature().compareTo(o.getSignature());
    }

    /**
     * Gets the signature which was used to create this plugin.
     */
    public final T getSignature() {
        return signature;
    }
    
    /**
     * Gets the window this plugin is located at.
     */
    public WindowID getWinID() {
        return winID;
    }

    /**
     * Tells whether this signature has been loaded by the PluginManager for
     * this plugins window.
     *
     * @return <b>true</b> if the plugin has been installed at the current state for the
     * plugins window.
     */
    public final boolean isLoaded() {
        // The manager is asked on every call and the state is not cached here. Loading and
        // unloading take effect immediately.
        return PluginManager.local(getWinID()).isLoaded(getSignature());
    }

    /**
     * Sends the provided message to the plugins signatures message router under the
     * plugins current window id.
     */
    public final void routeMessage(Message m) {
        // The window id is added here, so the signature's router can tell which window sent the
        // message.
        getSignature().routeMessage(getWinID(), m);
    }
}
