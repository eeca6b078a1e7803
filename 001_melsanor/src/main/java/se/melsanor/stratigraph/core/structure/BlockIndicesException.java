package se.melsanor.stratigraph.core.structure;

/**
 * This class represents the thrown errors
 * from the Indices class and its subclasses.
 */
public class BlockIndicesException extends RuntimeException {

	// Attributes ============================================================

	private static final long serialVersionUID = 3618978988282884145L;

	// Constructors ==========================================================

	/**
	 * Constructs an exception with no details message.
	 */
	public BlockIndicesException() {
	}

	/**
	 * Constructs an exception with a details message.
	 * @param message the message
	 */
	public BlockIndicesException(String message) {
		// Unchecked, so the BlockIndices constructor and methods such as removeLastIndex can throw
		// it without declaring it.
		super(message);
	}

}
