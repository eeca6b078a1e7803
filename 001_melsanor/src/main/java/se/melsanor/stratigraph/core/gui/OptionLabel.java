package se.melsanor.stratigraph.core.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import se.melsanor.stratigraph.core.PreferenceManager;

/** 
 * Implements a text label panel that bears a toggleable expand/collapse 
 * state, switched by clicking the icon at its right edge. 
 * 
 */
final class OptionLabel extends JPanel {
	
	private static final long serialVersionUID				= 5207333637257818299L;
	
	private static final Shape iconMinimize;
	private static final Shape iconMaximize;
	
	static {
		GeneralPath path;
		AffineTransform transform;
		
		path = new GeneralPath();
		
		// The minimize icon is a bar over the middle third of a unit square; at scale 10 it runs
		// from y 3.333 to 6.666.
		path.moveTo(0f, 0.3333f);
		path.lineTo(1f, 0.3333f);
		path.lineTo(1f, 0.6666f);
		path.lineTo(0f, 0.6666f);
		path.closePath();
		
		transform = new AffineTransform();
		
		// The same 10x scale is reused for the maximize shape, so both icons fill a 10x10 box.
		transform.scale(10d, 10d);
		
		iconMinimize		= transform.createTransformedShape(path);
		path				= new GeneralPath();
		
		path.moveTo(0f, 0f);
		path.lineTo(1f, 0f);
		path.lineTo(1f, 1f);
		path.lineTo(0f, 1f);
		path.closePath();

		// A line across at one third gives the maximize box a title bar.
		path.moveTo(0f, 0.3333f);
		path.lineTo(1f, 0.3333f);
		
		iconMaximize		= transform.createTransformedShape(path);
		}
	
	private final Rectangle2D	iconBounds;
	private String label;
	private boolean expanded							= true;
	
	/**
	 * Creates a new option label with the specified text field label.
	 * 
	 * @param label The label to display in the option text field
	 */
	OptionLabel(final String label) {
		super();
		
		setLabel(label);
		setOpaque(true);
		setBackground(PreferenceManager.color.control.get());
		// Empty until the first paint, so clicks before then never toggle.
		iconBounds = new java.awt.geom.Rectangle2D.Float();
		
		addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(final java.awt.event.MouseEvent e) {
				// Only clicks inside the icon area recorded at the last paint toggle the state.
				if (iconBounds.contains(e.getPoint())) {
					expanded = !expanded;
					
					OptionLabel.this.fireActionPerformed();
					
					repaint();
					}
				}
			
			@Override
			public void mouseEntered(final MouseEvent e) {}
			
			@Override
			public void mouseExited(final MouseEvent e) {}
			});
		}
	
	/** Adds the specified action listener. */
	public void addActionListener(final ActionListener al) {
		listenerList.add(ActionListener.class, al);
		}
	
	/** Gets the text of this label. */
	public String getLabel() {
		return label;
		}
	
	/** Gets the preferred size of the label. */
	@Override
	public java.awt.Dimension getPreferredSize() {
		// Fixed at 200x14 whatever the label length; the text baseline at y 11 fits this height.
		return new java.awt.Dimension(200, 14);
		}
	
	/** Gets whether this label is in expanded state or not. */
	public boolean isExpanded() {
		return expanded;
		}
	
	@Override
	public void paintComponent(final Graphics g) {
		super.paintComponent(g);
		
		final int width	= getWidth();
		final Graphics2D g2 = (Graphics2D) g;
		
		g2.setColor(PreferenceManager.color.text.get());
		// label must be non-null here.
		g2.drawString(label, 3, 11);
		// The icon sits 13px from the right edge, e.g. width 200 draws it at x 187 to 197.
		// Translating back restores g for later painting.
		g2.translate(width - 13, 2);
		g2.draw(isExpanded() ? iconMinimize : iconMaximize);
		g2.translate(13 - width, -2);
		
		// Kept in step with the drawn icon on every paint, so the hit area follows resizes.
		iconBounds.setFrame(width - 13, 2, 10, 10);
		}
	
	/** Removes the specified action listener. */
	public void removeActionListener(final ActionListener al) {
		listenerList.remove(ActionListener.class, al);
		}
	
	/** Sets the text of this label to the specified label. */
	public void setLabel(final String label) {
		this.label = label;
		}
	
	/** Notifies the registered action listeners. */
	protected void fireActionPerformed() {
		final Object[] listeners = listenerList.getListenerList();
		ActionEvent e = null;
		
		// Listeners are stored as class/instance pairs, walked from the end so the last added is
		// notified first. One event is created lazily and shared.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				if (e == null) {
					e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
					}
				
				((ActionListener) listeners[ i + 1]).actionPerformed(e);
				}
			}
		}
}
