/*
 * Creates, positions and tracks the item popups owned by one frame. showPopup builds an ItemPopup,
 * optionally hides the popups tracked so far, packs the new one and places it beside the item's
 * popup point after mapping that point through the zoom transform. A font-size listener registered
 * in the constructor restyles, relays out and repaints every tracked popup.
 */
package se.melsanor.stratigraph.core.gui.popup;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JFrame;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.OptionEvent;
import se.melsanor.stratigraph.core.conf.OptionListener;
import se.melsanor.stratigraph.core.graph.cf.CFItem;

public final class PopupHandler {
	private final Collection<ItemPopup> popups = new LinkedList<>();
	
	private final JFrame owner;
	
	
	public PopupHandler(final JFrame owner) {
		this.owner = owner;
		PreferenceManager.font.size.addOptionListener(new OptionListener() {
			@Override
			public void optionChanged(final OptionEvent e) {
				for(final ItemPopup itemPopup : popups) {
					itemPopup.setAttributes();
					for(final Component component : itemPopup.getRootPane().getComponents()) {
						// Each child is invalidated so that its next layout reformats the text
						// with the new font before pack measures it.
						component.invalidate();
					}
					itemPopup.pack();
					itemPopup.repaint();
				}
			}
		});
	}
	
	public void hidePopups() {
		for(final ItemPopup popup : popups)
			popup.setVisible(false);
		// Hidden popups are dropped from tracking but not disposed.
		popups.clear();
	}
	
	public ItemPopup showPopup(CFItem graphItem, AffineTransform zoom,
			boolean removeOld, boolean rightJustify) {

		final ItemPopup popup = new ItemPopup(owner, graphItem);
		// Earlier popups are hidden and no longer tracked.
		if(removeOld) hidePopups();
		popups.add(popup);
		popup.pack();
		final Dimension size = popup.getSize();
		Point pos = graphItem.getPopupPosition(rightJustify);
		zoom.transform(pos, pos);
		// Example: a 120x40 popup at transformed point (300,200) is placed at (180,180) when
		// left-aligned and at (300,180) when right-justified, so it is always vertically centred
		// on the point.
		pos.translate(rightJustify? 0 : -size.width, -size.height/2);
		
		popup.setLocation(pos);
		popup.setVisible(true);
		return popup;
	}

}
