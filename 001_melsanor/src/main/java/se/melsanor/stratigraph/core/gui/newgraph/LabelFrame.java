package se.melsanor.stratigraph.core.gui.newgraph;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.util.Text;

final class LabelFrame extends JComponent {

	private static final long serialVersionUID = 3257290227445084215L;
	
	/** Label text. */
	private Text label;
	
	boolean frame;

	/**
	 * Creates a <code>LabelFrame</code> object
	 */
	public LabelFrame() {
		super();
		setLabel(label);
		frame = false;
	}

	public Dimension getMinimumSize() {
		return new Dimension(50, 20);
	}

	public Dimension getPreferredSize() {
		return new Dimension(50, 20);
	}

	/**
	 * Draws this component graphically.
	 * @param g <code>Graphics</code> object associated with this drawing
	 *          operation
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setFont(PreferenceManager.getScreenPainter().getFont("font.Math"));
		PreferenceManager.setRenderingHints(g);
		FontMetrics fm = g.getFontMetrics();
		Dimension dim = getSize();
		int h = fm.getHeight();
		g.setColor(getBackground().darker());
		// Leaves 1 pixel above and 2 pixels below the filled band.
		g.fillRect(0, 1, dim.width, dim.height - 3);
		g.setColor(PreferenceManager.color.text.get());
		// Baseline that centres the text vertically. For example, height 20, font height 14 and
		// descent 3 give 17 - 3 = 14.
		int y = ((dim.height + h) / 2) - fm.getDescent();
		int sw = fm.stringWidth(label.toString()) + 5;
		// Right-aligns the text to end 5 pixels before x=50, the fixed width, but never starts it
		// left of x=7. A 20 pixel text starts at 25.
		g.drawString(label.toString(), Math.max(7, 50 - sw), y);
	}

	/**
	 * Sets the label to be displayed on this component.
	 * @param label New label text
	 */
	public void setLabel(Text label) {
		this.label = label;
		repaint();
	}
}
