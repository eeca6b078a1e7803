package se.melsanor.stratigraph.core.structure;

/**
 * Bits are distinct powers of two, so masks combine with |. ALL is 31, the sum of the five named
 * bits.
 */
public enum BlockType {

	/**
	 * Undefined block type.
	 */
	UNDEFINED(0),

	/**
	 * J blocks.
	 */
	J(1),

	/**
	 * R block.
	 */
	R(2),

	/**
	 * L block.
	 */
	L(4),

	/**
	 * Z block.
	 */
	Z(8),

	/**
	 * N block.
	 */
	N(16),

	/**
	 * All block types.
	 */
	ALL(31);

	/**
	 * The bit value for set operations.
	 */
	final public int bit;

	// Constructors ============================================================

	/**
	 * @param bit the value for usage in set operations
	 */
	private BlockType(int bit) {
		this.bit = bit;
	}

	// Public methods ==========================================================

	/**
	 * Tells whether the blocks carry a parameter (an eigenvalue), which
	 * only the J blocks do.
	 *
	 * @return {@code true} for J blocks
	 */
	public boolean hasParameter() {
		return this == J;
	}

}
