package se.melsanor.stratigraph.core.util;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Dimension2D;

/**
 * Formats some content, such as a {@link Text}, for a given width and draws it.
 */
public abstract class TextFormatterDrawer {
	public abstract void draw(final Graphics2D g, final float x, final float y);

	/**
	 * Lays out for the given width and returns the resulting height; TextDrawer draws and sizes
	 * from the last layout.
	 */
	public abstract float format(final Font font, final FontRenderContext context,
			final float width);

	public abstract Dimension2D getSize();

	/**
	 * Used to check whether formatting is necessary.
	 * 
	 * @return true if there is nothing to format
	 */
	public abstract boolean isEmpty();
}
