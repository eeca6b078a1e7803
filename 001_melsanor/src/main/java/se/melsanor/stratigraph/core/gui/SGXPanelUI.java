/*
 * Panel UI delegate that fills the panel's whole area with the preferred window color instead of
 * its own background.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicPanelUI;

import se.melsanor.stratigraph.core.PreferenceManager;

class SGXPanelUI extends BasicPanelUI {

	@Override
	public void paint(Graphics g, JComponent c) {
		// The color is read on every paint, so a changed preference shows on the next repaint.
		g.setColor(PreferenceManager.color.window.get());
		g.fillRect(0, 0, c.getWidth(), c.getHeight());
	}
}
