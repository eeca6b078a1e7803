/*
 * Draws a small button holding a triangle that points along one of four direction codes; the
 * button looks pressed while the mouse is held and is outlined instead of filled when disabled.
 * The constructor, setInsets and both setSize overloads store size and insets and call makeArrow,
 * which caches the three triangle vertices in arrowX and arrowY. paintComponent only reads those
 * arrays. Vertices are computed only once both size and insets are set.
 */
package se.melsanor.stratigraph.core.gui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;

import se.melsanor.stratigraph.core.PreferenceManager;

public final class ArrowButton extends AbstractButton {

	private static final long serialVersionUID = 3257567295768574257L;

	public final static int ARROW_LEFT = 0;
	public final static int ARROW_RIGHT = 1;
	public final static int ARROW_UP = 2;
	public final static int ARROW_DOWN = 4;

	/**
	 * Get the default button.
	 */
	public ArrowButton() {
		this(ArrowButton.ARROW_UP);
	}

	/**
	 * Makes a default button, with the specified arrow direction.
	 * 
	 * @param direction
	 */
	public ArrowButton(int direction) {
		this.direction = direction;
		if (direction < 0 || direction > 4) {
			direction = ArrowButton.ARROW_UP;
		}

		// Gives the button a model to hold its enabled and pressed state.
		setModel(new DefaultButtonModel());

		// Insets go first: makeArrow returns early here because size is still null, and the
		// setSize call below then computes the vertices.
		setInsets(new Insets(3, 3, 3, 3));
		setSize(13, 13);
		makeArrow();

		this.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {

				// Ignoring presses while disabled keeps a disabled button from drawing a sunken
				// border.
				if (!isEnabled()) {
					return;
				}

				raised = false;
				repaint();
			}

			public void mouseReleased(MouseEvent e) {

				if (!isEnabled()) {
					return;
				}

				raised = true;
				repaint();
			}
		});
	}

	private int direction;
	private int[] arrowX = new int[3];
	private int[] arrowY = new int[3];
	private boolean raised = true;
	/**
	 * Set only by the setSize overloads, returned as both minimum and preferred size, and null
	 * until then.
	 */
	private Dimension size = null;
	private Insets insets = null;

	@Override
	public Insets getInsets() {
		return insets;
	}

	@Override
	public Dimension getMinimumSize() {
		return size;
	}

	@Override
	public Dimension getPreferredSize() {
		return size;
	}

	private void makeArrow() {

		// With either value unset the vertices can't be computed, so the arrays keep their
		// previous contents.
		if ((size == null) || (insets == null)) {
			return;
		}

		Dimension rs = getSize();

		// Get arrow base
		int step = (size.width - insets.left - insets.right) / 2;

		// Half the inner area gives the arrow's half-width and half-height; for 13x13 with insets
		// of 3, step = stepv = (13-6)/2 = 3 by integer division.
		int stepv = (size.height - insets.bottom - insets.top) / 2;

		// The centre comes from the current component size; at 13x13, xt = yt = 6, so ARROW_UP
		// gives x 3,6,9 and y 9,3,9, an apex at the top.
		int xt = rs.width / 2;
		int yt = rs.height / 2;

		if ((direction == ArrowButton.ARROW_UP)
				|| (direction == ArrowButton.ARROW_DOWN)) {
			arrowX[0] = xt - step;
			arrowX[1] = xt;
			arrowX[2] = xt + step;
			arrowY[0] = yt + ((direction == ArrowButton.ARROW_UP) ? stepv : -stepv);
			arrowY[1] = yt + ((direction == ArrowButton.ARROW_UP) ? -stepv : stepv);
			arrowY[2] = yt + ((direction == ArrowButton.ARROW_UP) ? stepv : -stepv);

		} else {

			if ((direction == ArrowButton.ARROW_LEFT)
					|| (direction == ArrowButton.ARROW_RIGHT)) {
				// The base is vertical, and the middle vertex sits on the horizontal centre line
				// at yt.
				arrowX[0] = xt + ((direction == ArrowButton.ARROW_LEFT) ? -step : step);
				arrowX[1] = xt + ((direction == ArrowButton.ARROW_LEFT) ? step : -step);
				arrowX[2] = xt + ((direction == ArrowButton.ARROW_LEFT) ? -step : step);
				arrowY[0] = yt + stepv;
				arrowY[1] = yt;
				arrowY[2] = yt - stepv;
			}
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		Dimension ps = getSize();

		// Get working area
		int hInset = ps.height;
		int wInset = ps.width;

		PreferenceManager.setRenderingHints(g);

		// Draw border
		g.setColor(this.getBackground());
		// Drawn in the background colour; after a press raised is false, so the border is drawn
		// sunken.
		g.draw3DRect(0, 0, wInset - 1, hInset - 1, raised);

		// Draw button arrow
		if (!isEnabled()) {
			g
					.setColor(((direction == ArrowButton.ARROW_LEFT)) ? Color.white
							: Color.gray);
			g.drawLine(arrowX[0], arrowY[0], arrowX[1], arrowY[1]);
			g
					.setColor(((direction == ArrowButton.ARROW_RIGHT)) ? Color.gray
							: Color.white);
			g.drawLine(arrowX[1], arrowY[1], arrowX[2], arrowY[2]);
			g
					.setColor(((direction == ArrowButton.ARROW_LEFT) || (direction == ArrowButton.ARROW_UP)) ? Color.white
							: Color.gray);
			g.drawLine(arrowX[2], arrowY[2], arrowX[0], arrowY[0]);
		} else {
			g.setColor(Color.black);
			g.fillPolygon(arrowX, arrowY, 3);
		}
	}

	@Override
	public void setEnabled(boolean b) {

		super.setEnabled(b);
		// Repaints so the arrow switches between outlined and filled at once.
		this.repaint();
	}

	/**
	 * Sets the button insets
	 * 
	 * @param insets
	 */
	public void setInsets(Insets insets) {
		this.insets = insets;
		makeArrow();
	}

	@Override
	public void setSize(Dimension d) {
		this.size = d;
		super.setSize(d);
		makeArrow();
	}

	@Override
	public void setSize(int w, int h) {
		this.size = new Dimension(w, h);
		super.setSize(w, h);
		makeArrow();
	}
}
