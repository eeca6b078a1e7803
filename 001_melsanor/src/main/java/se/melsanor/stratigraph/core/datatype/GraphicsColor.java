package se.melsanor.stratigraph.core.datatype;

/**
 * Color modes for painting: black and white, gray scale or color.
 */
public enum GraphicsColor {
	BW,
	GRAY,
	COLOR;
}
