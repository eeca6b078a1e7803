package se.melsanor.stratigraph.core.structure;

import se.melsanor.stratigraph.core.plugin.SetupSignature;

/**
 * This abstract base class provides methods for finding
 * adjacent {@link Structure structures}.
 * The methods must be defined in subclasses.
 * The class also provides {@link #setup} and {@link #strata}
 * attributes, which are used for defining the general context
 * of how the particular structures are represented and interrelated.
 */
public abstract class Expander<T extends Structure<T>> {

	// Attributes ============================================================

	/**
	 * The plugin setup that defines how the structure is to be interpreted.
	 */
	public final SetupSignature setup;

	/**
	 * The strata used by the structures of this expander.
	 */
	public final Strata strata;

	// Constructors ==========================================================

	/**
	 * Constructor that sets the {@code strata} and {@code setup}.
	 * 
	 * @param signature the plugin setup
	 * @param strata the strata
	 */
	public Expander(SetupSignature signature, Strata strata) {
		// Both fields are final and set only here, so an expander keeps one strata and one setup
		// for its whole life. Neither argument is checked for null, and subclasses read them
		// through the public fields or the getters below.
		this.strata = strata;
		this.setup = signature;
	}

	// Public methods =============================================================================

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
	 * Returns a minimal structure.
	 * 
	 * @param hull sizes specifying the starting point
	 * @return the least generic structure
	 */
	public abstract T getLeastGeneric(SizeParameters hull);

	/**
	 * Returns a maximal structure.
	 * 
	 * @param hull sizes specifying the starting point
	 * @return the most generic structure
	 */
	public abstract T getMostGeneric(SizeParameters hull);

	/**
	 * @return the plugin {@code SetupSignature}
	 */
	public final SetupSignature getSetup() {
		// Returns the same reference as the public field setup.
		return this.setup;
	}

	/**
	 * Returns the current {@code SizeParameters} instance.
	 *
	 * @return the size parameters
	 */
	public abstract SizeParameters getSizeParameters();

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
	 * Checks if the structure has downward links.
	 *
	 * @param structure the structure to check
	 *
	 * @return {@code true} if downward links exist, {@code false}
	 * otherwise
	 */
	public abstract boolean hasDownwardStructures(T structure);

	/**
	 * Checks if the structure has upward links.
	 *
	 * @param structure the structure to check
	 *
	 * @return {@code true} if upward links exist, {@code false}
	 * otherwise
	 */
	public abstract boolean hasUpwardStructures(T structure);

}
