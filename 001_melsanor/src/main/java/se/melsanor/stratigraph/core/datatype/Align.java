package se.melsanor.stratigraph.core.datatype;

/**
 * Horizontal alignment of text. The names are read from {@code align}
 * attributes with {@code valueOf} on the upper-cased text.
 */
public enum Align {
	LEFT,
	CENTER,
	RIGHT,
	JUSTIFY;
}
