package se.melsanor.stratigraph.core.plugin;

import java.lang.reflect.Constructor;
import java.util.LinkedList;

import se.melsanor.stratigraph.core.plugin.SetupSignature.ExpanderSignature;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * This class is the heart of the plugin for the SG application.
 * 
 * <p>It is generic by declaration, which provides the basics on how it should behave. The generic
 * <b>'Setup'</b> class extends the basic abilities of a plugin by providing access to the
 * {@link Expander Expanders} described by its {@link SetupSignature signature}.</p>
 */
public abstract class Setup<T extends Structure<T>> extends Plugin<SetupSignature> {

    /**
     * Creates setup instance for the provided {@link WindowID window} and
     * signature.
     * 
     * @see SetupSignature
     */
    protected Setup(WindowID win, SetupSignature sign) {
        // The label used by hashCode comes from this signature, so it should not change while the
        // setup is held in a hash-based collection.
        super(win, sign);
    }
    
    /**
     * Tells whether or not the provided object is equivalent to this setup.
     *
     * In spite of overriding Object#equals, the equals method is enforced to
     * be overridden as this is the most commonly used notion of equality for {@code setup}
     * instances.
     */
    public abstract boolean equals(Object obj);
    
    /**
     * Gets an {@link Expander expander} for the provided {@link Strata specification}
     * using the provided signature. If the expander class could not be loaded or
     * instantiated, an error message is routed and this method returns <b>null</b>.
     */
    public Expander<T> getExpander(ExpanderSignature signature, Strata stratas) {
        // This is a raw Class, so passing it to newExpander is an unchecked conversion.
        Class createdClass;
        try {
            createdClass = ResourceFetcher.getClass(signature.getFullClassName());
        } catch (Exception e) {
            // The message shows the cause if there is one, otherwise the exception's own message.
            // Either way, null is returned instead of throwing.
            if (e.getCause() == null)
                routeMessage(new Message(Message.Level.ERROR, "Could not load expander", "Could not load the expander of class " + signature.getFullClassName() + ": " + e.getMessage()));
            else
                routeMessage(new Message(Message.Level.ERROR, "Could not load expander", "Could not load the expander of class " + signature.getFullClassName() + ": " + e.getCause()));
            return null;
        }
        try {
            // newExpander wraps every failure in PluginException, so this catch sees its message.
            return newExpander(createdClass, stratas, signature);
        } catch (Exception ex) {
            routeMessage(new Message(Message.Level.ERROR, "Could not instantiate expander", "Could not instantiate the expander of class " + signature.getFullClassName() + ": " + ex.getMessage()));
        }
        return null;
    }

    /**
     * Gets an expander for the provided {@link Strata strata specification}
     * using the specified signature of the provided name. If the provided name
     * is not the name of any available expander to this setup, a PluginException
     * is thrown.
     * 
     * @return a newly created expander matching the provided name.
     * @throws PluginException if the provided name does not match any expander class
     * @throws PluginException if an exception was thrown while creating the new expander
     * @throws PluginException if an resource was missing while creating the new expander
     */
    public Expander<T> getExpander(String expanderName, Strata stratas) throws PluginException {
        // This is a linear search on the simple class name, and the first match wins. Simple names
        // must be unique within a setup.
        final LinkedList<ExpanderSignature> list = getSignature().getExpanders();
        ExpanderSignature expanderSignature = null;
        
        for (ExpanderSignature s : list) {
            if (s.getClassName().equals(expanderName)) {
                expanderSignature = s;
                break;
            }
        }
        // An unknown name throws here. The signature-based overload returns null instead.
        if (expanderSignature == null)
            throw new PluginException("Expander '" + expanderName + "' does not exist for the setup.");
        
        Class expanderClass;
        try {
            expanderClass = ResourceFetcher.getClass(expanderSignature.getFullClassName());
        } catch (Exception e) {
            // Load failures are rethrown as PluginException with the original message appended.
            throw new PluginException("Could not load the expander " + expanderSignature.toString() + " of class " + expanderSignature.getFullClassName() + ":\n" + e.getMessage());
        }
        try {
            return newExpander(expanderClass, stratas, expanderSignature);
        } catch (Exception e) {
            throw new PluginException("Could not instantiate the expander " + expanderSignature.toString() + " of class " + expanderSignature.getFullClassName() + ":\n" + e.getMessage());
        }
    }

    /**
     * Gets the <b>default</b> {@link Expander expander} for the provided {@link Strata specification}.
     *
     * <p>The default expander is the <b>first</b> expander mentioned within the {@link SetupSignature signature}
     * of this setup.</p>
     * 
     * @see #getExpander(SetupSignature.ExpanderSignature,Strata)
     */
    public Expander<T> getExpander(Strata stratas) {
        // LinkedList.getFirst throws NoSuchElementException when the signature has no expanders.
        // Check with hasExpanders() first.
        return getExpander(getSignature().getExpanders().getFirst(), stratas);
    }
    
    /**
     * Get the label provided by this setups signature.
     * 
     * @see SetupSignature#getLabel()
     */
    public final String getLabel() {
        return getSignature().getLabel();
    }


    /**
     * Creates a new expander instance from the provided Class
     */
    private Expander<T> newExpander(Class<Expander<T>> expanderClass, Strata stratas, ExpanderSignature expanderSignature) throws PluginException {
        try {
            // getConstructor finds only public constructors. An expander must declare a public
            // (WindowID, Strata, ExpanderSignature) constructor.
            Constructor<Expander<T>> constructor = expanderClass.getConstructor(WindowID.class, Strata.class, ExpanderSignature.class);
            return constructor.newInstance(getWinID(), stratas, expanderSignature);
        } catch (NoClassDefFoundError e) {
            throw new PluginException("Fatal error. Maybe depending class/package is not found.");
        } catch (NoSuchMethodException ex) {
            throw new PluginException("Could not find an appropriate constructor in " + expanderClass.toString());
        } catch (Exception ex) {
            throw new PluginException("An exception caught while instantiating the expander: " + ex.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see #equals(Object)
     */
    public final int hashCode() {
        // This is final and based only on the label. Any equals override must treat setups with
        // different labels as unequal.
        return getLabel().hashCode();
    }
}
