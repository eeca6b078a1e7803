/*
 * A panel that draws one formatted text block inside a fixed margin and sizes itself to fit that
 * text, wrapped at a maximum width. setGraphics stores the text and invalidates the panel. The
 * next doLayout, which getPreferredSize also triggers while the panel is invalid, reformats the
 * text and records the result in the shared size field. Colours and font are read from the
 * preferences each time setAttributes or getFont runs.
 */
package se.melsanor.stratigraph.core.gui.popup;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Dimension2D;

import javax.swing.JPanel;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;

public final class PopupCanvas extends JPanel {
	private static final long serialVersionUID = -1159892206790383334L;
	public static final int MARGIN = 3;
	public static final int MAX_WIDTH = 200;
	
	private TextFormatterDrawer dg;
	private final Dimension size = new Dimension();
	
	
	public PopupCanvas() {
		setAttributes();
	}
	
	@Override
	public void doLayout() {
		FontRenderContext frc = ResourceFetcher.getScreenFontRenderContext();
		// The text wraps at 200 - 2*3 = 194 so that the width including the margins stays within
		// MAX_WIDTH. doLayout reads dg, so setGraphics must be called before any layout.
		dg.format(getFont(), frc, MAX_WIDTH - 2 * MARGIN);
		
		Dimension2D bounds = dg.getSize();
		// The casts truncate. Example: text bounds of 150.7 x 40.2 give a size of 156 x 46.
		size.setSize((int) bounds.getWidth() + 2 * MARGIN,
				(int) bounds.getHeight() + 2 * MARGIN);
		
		setSize(size);
		setPreferredSize(size);
		setMinimumSize(size);
		super.doLayout();
	}
	
	@Override
	public Font getFont() {
		// The font is rebuilt from the current preference size on every call, so a font-size
		// change takes effect at the next layout without calling setFont.
		return PreferenceManager.font.mathsf.deriveFont(
				(float) PreferenceManager.font.size.get().intValue());
	}
	
	@Override
	public final Dimension getPreferredSize() {
		// The same Dimension object is returned on every call and is updated in place by later
		// layouts.
		if(!isValid())
			doLayout();
		return size;
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		final Graphics2D g2d = (Graphics2D) g;
		PreferenceManager.setRenderingHints(g);
		g2d.setColor(getBackground());
		g2d.fillRect(0, 0, getWidth(), getHeight());
		g2d.setColor(getForeground());
		dg.draw(g2d, MARGIN, MARGIN);
	}
	
	public void setAttributes() {
		setBackground(PreferenceManager.color.info.get());
		setForeground(PreferenceManager.color.infoText.get());
		setFont(getFont());
	}
	
	public void setGraphics(TextFormatterDrawer nd) {
		this.dg = nd;
		invalidate();
	}
	
}
