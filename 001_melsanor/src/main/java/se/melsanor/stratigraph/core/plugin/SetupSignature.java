package se.melsanor.stratigraph.core.plugin;

import java.util.LinkedList;

import se.melsanor.stratigraph.core.filter.FilterSignature;
import se.melsanor.stratigraph.core.sgx.SGXDocument;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.structure.Strata;

/**
 * This interface holds a signature for a {@link Setup}.
 * 
 * It is not reference linked with a {@link Setup} but still carries some access
 * functions to one. Specifically it carries the label which is used by a setup to tag
 * itself as well as its information document and {@link ExpanderSignature expander signatures}.
 *
 */
public interface SetupSignature extends PluginSignature<Setup<?>>, SGXGraphNode<SetupSignature> {

    /**
     * This nested interface holds the signature for an expander.
     * It both has some information about how the true class should behave and
     * the definition document for such an expander.
     * 
     */
    public interface ExpanderSignature {

        /**
         * Add an {@link FilterSignature implemented} filter to this expander and
         * create the appropriate filter signatures name and label.
         */
        public abstract void addFilter(String filterClassName, String filterName, String filterLabel);

        /**
         * Add an {@link FilterSignature unimplemented} filter to this expander and
         * create the appropriate filter signatures name and label.
         */
        public abstract void addFilter(String className);

        /**
         * Adds the given filter to this expander signature list.
         */
        public abstract void addFilter(FilterSignature filter);

        /**
         * Gets this signatures filters.
         * 
         * @return this signatures filter
         */
        public abstract LinkedList<FilterSignature> getFilters();

        /**
         * Gets the fully qualified name of the {@link Class class} this expander
         * defines. It refers to the expanders class path.
         *
         * @return the full class name.
         * 
         * @see #getClassName()
         */
        public abstract String getFullClassName();

        /**
         * Gets the {@link String simple name} of the {@link Class class} this expander
         * defines. It does not include any parent class path. Note that this has to be
         * unique with respect to any other plugin signatures class-name for this
         * setup.
         * 
         * @return the expanders class name.
         * 
         * @see #getFullClassName()
         */
        public abstract String getClassName();

        /**
         * Gets the resource defining information document for this expander.
         * 
         */
        public abstract SGXDocument getInfoDoc();

        /**
         * Gets the label attached to this signature.
         * The label defines this signature throughout the application <b>display</b>.
         *
         * @see #toString()
         */
        public abstract String getLabel();

        /**
         * Gets this expanders math symbol. The symbol is only a notation
         * used to remember what type of algorithm this expander uses in its
         * implementation.
         */
        public abstract String getMathSymbol();

        /**
         * Gets the resource defining graph document for this expander.
         */
        public abstract SGXDocument getSetupDoc();

        /**
         * Gets the desired strata for this expander.
         *
         * @return the desired defaults.
         */
        public abstract Strata[] getStratas();

        /**
         * Gets the {@link #getLabel() label} of this expander signature.
         */
        public abstract String toString();
    }

    /**
     * Creates a new expander definition held within this setup signature. The given class name must be unique
     * within this setup signature with respect to other expanders.
     */
    public abstract ExpanderSignature addExpander(String fullClassName, String className, String label, Strata[] stratas, String mathSymbol, String info);

    /**
     * Adds the {@link ExpanderSignature#addFilter(String,String,String)} of an implemented expander,
     * -filter pair to the selected expander.
     */
    public abstract void addFilter(String expanderName, String filterClassName, String filterFullClassName, String filterLabel);

    /**
     * Adds the {@link ExpanderSignature#addFilter(String)} of an unimplemented expander,
     * -filter pair to the selected expander.
     */
    public abstract void addFilter(String expanderName, String filterClassName);

    /**
     * Gets the resource defining information document for this setup.
     * 
     */
    public abstract SGXDocument getInfoDocument();

    /**
     * Gets the label for this {@link Setup}. The label should be unique
     * with respect to the loaded settups in the same PlugInManager.
     */
    public abstract String getLabel();

    /**
     * Gets this setup signatures expanders.
     * 
     */
    public abstract LinkedList<ExpanderSignature> getExpanders();

    /**
     * Tells whether the expanders link-list is non-empty.
     */
    public abstract boolean hasExpanders();

    /**
     * Gets the visual weight of this Setup. The weight
     * is the relative position the setup should be ordered
     * by with respect to the other setups.
     */
    public abstract int getWeight();

    /**
     * Sets the corresponding label for this signature.
     */
    public abstract void setLabel(String l);
}
