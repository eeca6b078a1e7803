package se.melsanor.stratigraph.core.conf;

import java.awt.Color;
import java.text.ParseException;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;

/**
 * Represents a color option.
 * 
 * <p>
 * Attached preference format:
 * </p>
 * 
 * <pre>
 * {@code r g b}
 * </pre>
 * 
 * Where each number must range from 0 - 255
 */
public class ColorOption extends Option<Color> {
	private static final long serialVersionUID = 3257848796464757048L;

	/**
	 * Creates a non-static color option with default value {@code color}.
	 * 
	 * @param color
	 *            default value
	 */
	public ColorOption(Color color) {
		super(color);
	}

	/**
	 * Creates a non-static color option with default value {@code (r, g, b)}.
	 * 
	 * @param r
	 *            default red
	 * @param g
	 *            default green
	 * @param b
	 *            default blue
	 */
	public ColorOption(int r, int g, int b) {
		super(new Color(r, g, b));
	}

	/**
	 * Creates a color option with identifier {@code key}, default value
	 * {@code color}.
	 * 
	 * @param key
	 *            identifier
	 * @param color
	 *            default value
	 */
	public ColorOption(String key, Color color) {
		super(key, color);
	}

	public ColorOption(String key, int r, int g, int b) {
		super(key, new Color(r, g, b));
	}

	/**
	 * Parses "r g b" separated by spaces, e.g. "255 128 0". Each number must lie in 0-255, and a
	 * missing or non-numeric part throws ParseException.
	 */
	private Color decode(String s) throws ParseException {
		int idx = s.indexOf(' ');
		if (idx < 0 || s.length() == 0) {
			throw new ParseException("Missing Number", 0);
		}
		String cr = s.substring(0, idx);
		// The remainder is trimmed, so extra spaces after a separator are tolerated.
		s = s.substring(idx + 1).trim();
		// r
		int r;
		try {
			r = Integer.parseInt(cr);
		} catch (NumberFormatException e) {
			throw new ParseException("Not a valid number", 0);
		}
		if (s.length() == 0) {
			throw new ParseException("Missing Number", 0);
		}
		idx = s.indexOf(' ');
		if (idx < 0 || s.length() == 0) {
			throw new ParseException("Missing Number", 0);
		}
		// g
		String cg = s.substring(0, idx);
		s = s.substring(idx + 1).trim();
		int g;
		try {
			g = Integer.parseInt(cg);
		} catch (NumberFormatException e) {
			throw new ParseException("Not a valid number", 0);
		}
		// b
		if (s.length() == 0) {
			throw new ParseException("Missing Number", 0);
		}
		int b;
		try {
			b = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new ParseException("Not a valid number", 0);
		}
		// return
		if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) {
			throw new ParseException("Not a valid number (0-255)", 0);
		}
		return new Color(r, g, b);
	}

	/**
	 * Writes the same "r g b" form that decode reads, so saved and XML values round-trip.
	 */
	private String encode(Color color) {
		StringBuilder b = new StringBuilder();
		b.append(color.getRed());
		b.append(" ");
		b.append(color.getGreen());
		b.append(" ");
		b.append(color.getBlue());
		return b.toString();
	}

	@Override
	protected void restore(Color defaultValue) {
		// Any failure, including a missing or malformed entry, keeps defaultValue.
		try {
			String sval = Option.restoreString(key, "");
			value = decode(sval);
		} catch (Exception e) {
			value = defaultValue;
		}
	}

	@Override
	protected void save(Color value) {
		// Encodes the current value, which Option.set assigns before calling save.
		Option.saveString(key, encode(get()));
	}

	/**
	 * Sets the options value to {@code (r, g, b)}
	 * 
	 * @param r
	 *            new red
	 * @param g
	 *            new green
	 * @param b
	 *            new blue
	 */
	public void set(int r, int g, int b) {
		set(new Color(r, g, b));
	}

	@Override
	public String toString() {
		// toXMLNode writes this text as the attribute that parseXMLNode decodes back.
		return encode(value);
	}

	@Override
	public Option<Color> parseXMLNode(Element n, SGXGraphReader r)
			throws SGXException {
		try {
			value = decode(n.getAttribute("value"));
		} catch (Exception e) {
			// Every parse failure surfaces as SGXException carrying the parser's message.
			throw new SGXException("Error parsing color option: "
					+ e.getMessage());
		}
		return this;
	}
}
