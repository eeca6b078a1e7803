package se.melsanor.stratigraph.core.conf;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;

/**
 * Represents a boolean option
 * 
 */
public final class BooleanOption extends Option<Boolean> {
	private static final long serialVersionUID = 3617578210402122033L;

	/**
	 * Creates a non-static option with default value {@code value}.
	 * 
	 * @param value
	 *            default value
	 */
	public BooleanOption(boolean value) {
		super(value);
	}

	/**
	 * Creates a boolean option with identifier {@code key} and default value
	 * {@code value}.
	 * 
	 * @param key
	 *            identifier
	 * @param value
	 *            default value
	 */
	public BooleanOption(String key, boolean value) {
		super(key, value);
	}

	/**
	 * Negates the stored value.
	 */
	public void negate() {
		set(!get());
	}

	@Override
	public Option<Boolean> parseXMLNode(Element n, SGXGraphReader r)
			throws SGXException {
		// Boolean.valueOf yields true only for "true" in any letter case; any other text,
		// including a missing attribute, reads as false.
		value = Boolean.valueOf(n.getAttribute("value"));
		return this;
	}

	@Override
	protected void restore(Boolean defvalue) {
		// Falls back to defvalue when the stored entry is missing or is not a boolean.
		value = Option.restoreBoolean(key, defvalue);
	}

	@Override
	protected void save(Boolean value) {
		Option.saveBoolean(key, value);
	}
}
