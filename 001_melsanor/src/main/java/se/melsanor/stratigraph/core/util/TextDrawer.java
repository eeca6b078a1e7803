/*
 * Adapts a Text to TextFormatterDrawer: format builds a Text.TextFormatter for the given width and
 * keeps it, and draw and getSize use that stored result, drawing nothing and reporting an empty
 * Size2D until format has run.
 */
package se.melsanor.stratigraph.core.util;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Dimension2D;

public class TextDrawer extends TextFormatterDrawer {
	protected Text.TextFormatter ftext;
	protected final Text text;

	public TextDrawer(final Text text) {
		super();
		this.ftext = null;
		this.text = text;
	}

	@Override
	public void draw(final Graphics2D renderer, final float x, final float y) {
		if (this.ftext != null) {
			this.ftext.draw(renderer, x, y);
		}
	}

	@Override
	public float format(final Font font, final FontRenderContext context, final float textWidth) {
		// Returns 0 when there is no text; each call replaces the previous layout.
		float textHeight = 0;
		if (this.text != null) {
			final Text.TextFormatConstraints constraints = new Text.TextFormatConstraints(
					textWidth);
			// never called if no text is specified
			this.ftext = this.text.getFormatter(constraints, font, context);
			textHeight = this.ftext.getMinHeight();
		}
		return textHeight;
	}

	@Override
	public Dimension2D getSize() {
		return (this.ftext == null) ? new Size2D() : this.ftext.getSize();
	}

	public Text getText() {
		return this.text;
	}

	@Override
	public boolean isEmpty() {
		// A null text counts as empty.
		return (this.text == null) || (this.text.words() == 0);
	}
}
