package se.melsanor.stratigraph.core.conf;

import java.awt.Dimension;
import java.text.ParseException;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;

public final class DimensionOption extends Option<Dimension> {
	private static final long serialVersionUID = 3906927863687820856L;

	/**
	 * Creates a non-static dimension option with value {@code Dimension}.
	 * 
	 * @param value
	 *            initial value
	 */
	public DimensionOption(Dimension value) {
		// Copies the Dimension so later changes to the caller's object do not alter the default.
		super(new Dimension(value.width, value.height));
	}

	/**
	 * Creates a non-static dimension option with value {@code (width, height)}.
	 * 
	 * @param w
	 *            initial width
	 * @param h
	 *            initial height
	 */
	public DimensionOption(int w, int h) {
		super(new Dimension(w, h));
	}

	/**
	 * Creates a dimension option with identifier {@code key} and default value
	 * {@code value}.
	 * 
	 * @param key
	 *            identifier
	 * @param value
	 *            default value
	 */
	public DimensionOption(String key, Dimension value) {
		super(key, new Dimension(value.width, value.height));
	}

	/**
	 * Creates a dimension option with identifier {@code key} and initial value
	 * {@code (width, height)}.
	 * 
	 * @param key
	 *            identifier
	 * @param w
	 *            initial width
	 * @param h
	 *            initial height
	 */
	public DimensionOption(String key, int w, int h) {
		super(key, new Dimension(w, h));
	}

	/**
	 * Parses "WIDTHXHEIGHT", e.g. "640X480". The separator is an upper-case X because saveString
	 * stores "640x480" and restoreString upper-cases it back to "640X480".
	 */
	private Dimension decode(String dimension) throws ParseException {
		int idx;
		if ((idx = dimension.indexOf('X')) < 0) {
			throw new ParseException("Not a valid dimension", 0);
		}
		try {
			int w = Integer.parseInt(dimension.substring(0, idx));
			int h = Integer.parseInt(dimension.substring(idx + 1));
			return new Dimension(w, h);
		} catch (NumberFormatException e) {
			throw new ParseException("Not a valid dimension", 0);
		}
	}

	/**
	 * Produces the form decode expects; toString and the XML attribute use it too.
	 */
	private String encode(Dimension value) {
		StringBuilder b = new StringBuilder();
		b.append(value.width);
		b.append("X");
		b.append(value.height);
		return b.toString();
	}

	@Override
	protected void restore(Dimension defaultValue) {
		try {
			String sval = Option.restoreString(key, "");
			value = decode(sval);
		} catch (Exception e) {
			// A missing or malformed entry keeps defaultValue.
			value = defaultValue;
		}
	}

	@Override
	protected void save(Dimension value) {
		Option.saveString(key, encode(get()));
	}

	/**
	 * Sets a new value.
	 * 
	 * @param w
	 *            new width
	 * @param h
	 *            new height
	 */
	public void set(int w, int h) {
		set(new Dimension(w, h));
	}

	@Override
	public String toString() {
		return encode(value);
	}

	@Override
	public Option<Dimension> parseXMLNode(Element n, SGXGraphReader r)
			throws SGXException {
		try {
			value = decode(n.getAttribute("value"));
		} catch (Exception e) {
			throw new SGXException("Error parsing color option: "
					+ e.getMessage());
		}
		return this;
	}
}
