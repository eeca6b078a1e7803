package se.melsanor.stratigraph.core.plugin;

import se.melsanor.stratigraph.core.conf.OptionListener;
import se.melsanor.stratigraph.core.util.MessageRouter;
import se.melsanor.stratigraph.core.util.Pair;
import se.melsanor.stratigraph.core.util.Version;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * This interface holds all the static information about a plugin.
 *
 * It holds such information as its {@link #getVersion() version},
 * {@link #getName() name}, {@link #getClassName() class}, compatibility,
 * dependencies, and how to spawn new {@link Plugin plugin} instances for a
 * {@link WindowID window}.
 *
 */
public interface PluginSignature<T extends Plugin<?>> extends Comparable<PluginSignature<?>>, MessageRouter {
    
    /**
     * This class holds information about a dependency. It is as usual given by
     * a name pair, in this case the minimum and maximum dependency.
     */
    public final static class Dependency {
        
        /**
         * Holds the name of the dependency.
         */
        private final String name;
        
        /**
         * Holds the minimum and maximum version for this dependency.
         */
        private final Pair<Version> version;
        
        
        
        /**
         * Constructs the Dependency with the provided name and version span.
         */
        public Dependency(String name, Version minimumVersion, Version maximumVersion) {
            // Neither version is checked. A null or a minimum above the maximum is stored as
            // given.
            this.name = name;
            // The pair order is fixed: the first element is the minimum and the second is the
            // maximum. The getters below depend on this.
            this.version = new Pair<Version>(minimumVersion, maximumVersion);
        }
        
        /**
         * Gets the maximum {@link Version version} of this dependency.
         */
        public final Version getMaximumVersion() {
            // This is the second element of the pair, the maximum passed to the constructor.
            return version.second;
        }
        
        /**
         * Gets the minimum {@link Version version} of this dependency.
         */
        public final Version getMinimumVersion() {
            // This is the first element of the pair, the minimum passed to the constructor.
            return version.first;
        }
        
        /**
         * Gets the name of this dependency.
         */
        public final String getName() {
            // This is the name as given to the constructor. It may be null.
            return name;
        }
    }
        
    /**
     * This states what type of plugin this is.
     */
    public enum PluginType {
        
        /**
         * States that the plugin is an extension.
         */
        EXTENSION,
        
        /**
         * States that the plugin is a structure {@link Setup Setup}.
         */
        SETUP,
        
        /**
         * States that the plugin is a graph designer.
         */
        DESIGNER
    }


    /**
     * Installs a listener to this signature to catch when the auto-load
     * option of the signature changes.
     * 
     * @see #removeAutoLoadListener(OptionListener)
     */
    public abstract void addAutoLoadListener(OptionListener listener);
    
    /**
     * Gets the {@link String simple name} of the {@link Class class} this plugin
     * defines. It does not include any parent class path.
     *
     * @return the class name.
     * 
     * @see Class#getSimpleName()
     * @see #getFullClassName()
     */
    public abstract String getClassName();
    
    /**
     * Gets the dependencies this plugin has.
     * 
     * @return the plugins dependencies.
     */
    public abstract Iterable<Dependency> getDependensies();
    
    /**
     * Gets the fully qualified name of the {@link Class class} this plugin
     * defines. It refers to the plugins class path.
     *
     * @return the full class name.
     * 
     * @see #getClassName()
     */
    public abstract String getFullClassName();
    
    /**
     * Gets the name of the plugin.
     *
     * @return the name of the plugin.
     */
    public abstract String getName();
    
    /**
     * Gets the minimum and maximum compatibility version of the SG this plugin
     * was designed for.
     * 
     * @return the supported SG version of the plugin.
     */
    public abstract Pair<Version> getSGVersion();
    
    /**
     * Gets the type of this signature. It is used to pick what type of plugin
     * this signature holds.
     * 
     * @see PluginType
     */
    public abstract PluginType getType();
    
    /**
     * Gets the {@link Version version} of this plugin.
     *
     * @return the plugins version.
     */
    public abstract Version getVersion();
    
    /**
     * Tells whether this plugin is static, that is not allowed dynamic
     * installation/uninstallation during runtime.
     *
     * @return <b>true</b> if this plugin is static.
     */
    public abstract boolean isStatic();
    
    /**
     * Spawns a new {@link Plugin plugin} for the specified {@link WindowID window}
     * using the provided signature.
     * 
     * @return a <em>new</em> plugin delivered by this signature.
     */
    public abstract T newInstance(WindowID win);
    
    /**
     * Uninstalls the provided listener from this signature.
     * 
     * @see #addAutoLoadListener(OptionListener)
     */
    public abstract void removeAutoLoadListener(OptionListener listener);
    
    /**
     * Determines whether this Plugin is an auto loaded-Plugin or not. This will
     * not change the current state of the plugin.
     * 
     * @return a <b>true</b> autoload value if this plugin should be installed at startup.
     */
    public abstract boolean shouldAutoLoad();

    /**
     * Sets the current auto load value. A true value indicates that this plugin
     * should be <b>automatically</b> loaded at startup.
     *
     * @see #shouldAutoLoad()
     * @see #addAutoLoadListener(OptionListener)
     */
    public abstract void setAutoLoad(boolean val);
}
