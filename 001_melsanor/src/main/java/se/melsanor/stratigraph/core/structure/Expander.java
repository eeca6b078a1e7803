package se.melsanor.stratigraph.core.structure;

import java.util.EventListener;
import java.util.LinkedList;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.filter.Filter;
import se.melsanor.stratigraph.core.filter.FilterSignature;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.plugin.SetupSignature.ExpanderSignature;
import se.melsanor.stratigraph.core.sgx.SGXDocument;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * This abstract base class provides methods for finding
 * adjacent {@link Structure structures}.
 * The methods must be defined in subclasses.
 * The class also provides {@link #setup} and {@link #strata}
 * attributes, which are used for defining the general context
 * of how the particular structures are represented and interrelated.
 * An expander is created by {@code Setup.newExpander}, which looks up the
 * public {@code (WindowID, Strata, ExpanderSignature)} constructor of the
 * (public, static) expander class.
 */
public abstract class Expander<T extends Structure<T>> implements SGXGraphNode<Expander<T>> {

	// Attributes ============================================================

	/**
	 * The plugin setup that defines how the structure is to be interpreted.
	 */
	public final SetupSignature setup;

	/**
	 * The strata used by the structures of this expander.
	 */
	public final Strata strata;

	/**
	 * The size parameters of the structures of this expander.
	 */
	protected final SizeParameters sp = new SizeParameters();

	/**
	 * The signature of this expander.
	 */
	private final ExpanderSignature signature;

	/**
	 * The window this expander runs in.
	 */
	private final WindowID winID;

	/**
	 * The filters of this expander, made by {@link #initializeFilters()}.
	 */
	private final LinkedList<Filter> filters = new LinkedList<Filter>();

	// Constructors ==========================================================

	/**
	 * Constructor that sets the window, the {@code strata}, the signature and
	 * the {@code setup} (the registered setup that lists the signature).
	 * 
	 * @param winID the window
	 * @param strata the strata
	 * @param signature the expander signature
	 */
	public Expander(WindowID winID, Strata strata, ExpanderSignature signature) {
		// Both fields are final and set only here, so an expander keeps one strata and one setup
		// for its whole life. Neither argument is checked for null, and subclasses read them
		// through the public fields or the getters below.
		this.strata = strata;
		SetupSignature owner = null;
		for (SetupSignature s : PluginManager.getSetups())
			if (s.getExpanders().contains(signature))
				owner = s;
		this.setup = owner;
		this.signature = signature;
		this.winID = winID;
	}

	// Public methods =============================================================================

	/**
	 * Attaches the listener to the {@link PluginManager} of this
	 * expander's window.
	 *
	 * @param l the listener
	 */
	protected final void attachListener(EventListener l) {
		PluginManager.attachListener(getWinID(), l);
	}

	/**
	 * Creates a structure.
	 *
	 * @return the new structure
	 */
	public abstract T createStructure();

	/**
	 * Creates a structure with initial block parameters.
	 *
	 * @param blocks the {@code BlockParameters} specifying the
	 * newly created structure
	 *
	 * @return the new structure
	 */
	public abstract T createStructure(BlockParameters blocks);

	/**
	 * Returns the {@code BlockParameters} of this expander.
	 *
	 * @return the block parameters
	 */
	public abstract BlockParameters getBlockParameters();

	/**
	 * Detaches the listener from the {@link PluginManager} of this
	 * expander's window.
	 *
	 * @param l the listener
	 */
	protected final void detachListener(EventListener l) {
		PluginManager.detachListener(getWinID(), l);
	}

	/**
	 * Detaches the listeners this expander has attached; none by default.
	 */
	public void detachListeners() {
	}

	/**
	 * Finds the structures in lower strata that are linked to the
	 * given structure.
	 *
	 * @param structure the structure to start from
	 *
	 * @return the downward linked structures
	 *
	 * @throws BlockIndicesException if some block indices could not be created
	 */
	public abstract Iterable<T> getDownwardStructures(T structure)
			throws BlockIndicesException;

	/**
	 * Returns the filters made by {@link #initializeFilters()}.
	 *
	 * @return the filters
	 */
	public LinkedList<Filter> getFilters() {
		return filters;
	}

	/**
	 * @return the label of the expander signature
	 */
	public String getLabel() {
		return signature.getLabel();
	}

	/**
	 * Returns a minimal structure.
	 * 
	 * @return the least generic structure for the size parameters
	 */
	public abstract T getLeastGeneric();

	/**
	 * Returns a maximal structure.
	 * 
	 * @return the most generic structure for the size parameters
	 */
	public abstract T getMostGeneric();

	/**
	 * @return the size of the problem given by the size parameters
	 */
	public abstract MatrixSize getProblemSize();

	/**
	 * @return the plugin {@code SetupSignature}
	 */
	public final SetupSignature getSetup() {
		// Returns the same reference as the public field setup.
		return this.setup;
	}

	/**
	 * @return the setup document of the expander signature
	 */
	public SGXDocument getSetupDocument() {
		return signature.getSetupDoc();
	}

	/**
	 * Returns the current {@code SizeParameters} instance.
	 *
	 * @return the size parameters
	 */
	public SizeParameters getSizeParameters() {
		return sp;
	}

	/**
	 * @return the strata
	 */
	public final Strata getStrata() {
		// Returns the same reference as the public field strata.
		return strata;
	}

	/**
	 * Finds the structures in upper strata that are linked to the
	 * given structure.
	 *
	 * @param structure the structure to start from
	 *
	 * @return the upward linked structures
	 *
	 * @throws BlockIndicesException if some block indices could not be created
	 */
	public abstract Iterable<T> getUpwardStructures(T structure)
			throws BlockIndicesException;

	/**
	 * @return the window this expander runs in
	 */
	public WindowID getWinID() {
		return winID;
	}

	@Override
	public String getXMLNodeName() {
		return "expander";
	}

	/**
	 * Checks if the structure has downward links.
	 *
	 * @param structure the structure to check
	 *
	 * @return {@code true} if downward links exist, {@code false}
	 * otherwise
	 */
	public boolean hasDownwardStructures(T structure) {
		return getDownwardStructures(structure).iterator().hasNext();
	}

	/**
	 * Checks if the structure has upward links.
	 *
	 * @param structure the structure to check
	 *
	 * @return {@code true} if upward links exist, {@code false}
	 * otherwise
	 */
	public boolean hasUpwardStructures(T structure) {
		return getUpwardStructures(structure).iterator().hasNext();
	}

	/**
	 * Makes the filters of the expander signature, each with a mask of its own.
	 */
	public void initializeFilters() {
		filters.clear();
		short mask = 1;
		for (FilterSignature s : signature.getFilters()) {
			Filter f = s.newInstance(getWinID(), mask);
			// A filter that could not be made has routed its message and is left out.
			if (f != null) {
				filters.add(f);
				mask <<= 1;
			}
		}
	}

	/**
	 * Whether the structures are matrix polynomials.
	 *
	 * @return false
	 */
	public boolean isPolynomial() {
		return false;
	}

	/**
	 * Called when the expander starts to serve a graph; does nothing by default.
	 */
	public void load() {
	}

	/**
	 * The class is read back by {@code CFGraph}, this returns itself.
	 */
	@Override
	public Expander<T> parseXMLNode(Element node, SGXGraphReader reader) throws SGXException {
		return this;
	}

	/**
	 * Takes the parameters of the given size parameters.
	 *
	 * @param sp the size parameters
	 */
	public void setSizeParameters(SizeParameters sp) {
		this.sp.copy(sp);
	}

	/**
	 * Writes the element with the class name of the expander signature.
	 */
	@Override
	public Element toXMLNode(SGXGraphWriter writer) {
		Element expander = writer.createElement(this);
		expander.setAttribute("class", signature.getClassName());
		return expander;
	}

	/**
	 * Called when the expander no longer serves a graph; does nothing by default.
	 */
	public void unload() {
	}

	/**
	 * Checks whether the structure is valid for the size parameters.
	 *
	 * @param structure the structure
	 * @param sizes the size parameters
	 *
	 * @return {@code true} by default
	 */
	public boolean validate(Structure<?> structure, SizeParameters sizes) {
		return true;
	}

	/**
	 * Adds the masks of the filters that the node passes to the node.
	 *
	 * @param node the node
	 */
	public void validateFilters(CFStructureNode<?> node) {
		for (Filter f : filters)
			if (f.validate(node))
				node.addFilterMask(f.getFilterMask());
	}

}
