package se.melsanor.stratigraph.core.gui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.util.VFlowLayout;

/**
 * Collapsible options panel made of a header label and one or more
 * subpanels, laid out with a
 * {@link se.melsanor.stratigraph.core.util.VFlowLayout}.
 */
public class OptionsPanelComponent extends JPanel {
	
	/* warning: do not change serialVersionUID when upgrading! */
	private static final long serialVersionUID = -4419001564112319876L;
	
	final OptionLabel header;
	final LinkedList<OptionsSubpanel> panels =
			new LinkedList<OptionsSubpanel>();
	
	/**
	 * Constructor for common usage.
	 * 
	 * @param text the header text
	 * @param defaultIsOpen whether the panel starts expanded
	 */
	public OptionsPanelComponent(final String text, final boolean defaultIsOpen) {
		this.setName(text);
		setOpaque(true);
		// Children are stacked vertically by VFlowLayout. The header is always child 0 and the
		// subpanels follow in the order they were added.
		setLayout(new VFlowLayout(0, 0, 0));
		
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		
		// settings for labels
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		
		header = new OptionLabel(text, defaultIsOpen);
		header.addActionListener(new ExpanderListener());
		constraints.weighty = 0;
		layout.setConstraints(header, constraints);
		add(header);
		
		// The root subpanel is always at index 0 of panels. removeOptionsSubpanels(false) keeps
		// it.
		OptionsSubpanel first = new OptionsSubpanel();
		panels.add(first);
		first.setName(text);
		first.setVisible(defaultIsOpen);
		constraints.weighty = 1;
		constraints.gridy = 1;
		layout.setConstraints(first, constraints);
		add(first);
	}
	public OptionsPanelComponent(final String text) {
		this(text, true);
	}
	
	public OptionsSubpanel addOptionsSubpanel() {
		return addOptionsSubpanel(PreferenceManager.color.window.get());
	}
	
	public OptionsSubpanel addOptionsSubpanel(final Color bgColor) {
		OptionsSubpanel result = new OptionsSubpanel(bgColor);
		result.setName(header.label);
		// A new subpanel takes the header's current expanded state, so adding one to a collapsed
		// panel leaves it hidden.
		result.setVisible(header.expanded);
		panels.add(result);
		add(result);
		validate();
		return result;
	}
	
	/**
	 * Returns the top most (i.e. last added) {@code OptionsSubpanel}.
	 * @return the last added subpanel
	 */
	public OptionsSubpanel getSubpanel() {
		// Throws NoSuchElementException if every subpanel has been removed, including the root.
		return panels.getLast();
	}
	
	public OptionsSubpanel getSubpanel(int index) {
		// Throws IndexOutOfBoundsException for an index outside the range 0 to size-1.
		return panels.get(index);
	}
	
	public void removeOptionsSubpanel(final OptionsSubpanel remove) {
		panels.remove(remove);
		remove(remove);
		revalidate();
	}
	
	public void removeOptionsSubpanels(final boolean includingRoot) {
		int size = panels.size();
		// The count is fixed before the loop and panels are removed from the tail. For example,
		// with 3 panels and includingRoot false, 2 are removed and the root remains.
		for (int i = (includingRoot ? 0 : 1); i < size; ++i) {
			remove(panels.removeLast());
		}
		revalidate();
	}
	
	/**
	 * Expands or collapses this panel and all of its subpanels.
	 * @param expand
	 */
	public void setExpanded(final boolean expand) {
		// The header call fires its listeners, so ExpanderListener applies the same visibility
		// again and revalidates.
		for (OptionsSubpanel p : panels) {
			p.setVisible(expand);
		}
		header.setExpanded(expand);		
	}
	
	/** revalidates the header and subpanels */
	@Override
	public void paintComponent(final Graphics g) {
		// Paints the background, then revalidates the children.
		super.paintComponent(g);
		header.revalidate();
		for (OptionsSubpanel osp : panels) {
			osp.revalidate();
		}
	}
	
	/**
	 * Content panel below the header; shown or hidden together with the
	 * header's expanded state.
	 */
	public final class OptionsSubpanel extends JPanel {
		
		/* warning: do not change serialVersionUID when upgrading! */
		private static final long serialVersionUID = 1L;
		
		public OptionsSubpanel() {
			super();
			setOpaque(true);
			setBackground(PreferenceManager.color.window.get());
		}
		
		public OptionsSubpanel(final Color bgColor) {
			super();
			setOpaque(true);
			setBackground(bgColor);
		}
		
		public final Insets getInsets() {
			// Fixed insets: 5 on the left and bottom, 3 on the right, and 0 at the top.
			return new Insets(0, 5, 5, 3);
		}
		
		public int getIndex() {
			// Returns -1 once this subpanel has been removed from panels.
			return panels.indexOf(this);
		}

	}
	
	/**
	 * The head label for this {@code OptionsPanelComponent} Subcomponent. When
	 * its icon is clicked, the panel toggles between expanded and collapsed.
	 */
	static final class OptionLabel extends JPanel {
		
		/* warning: do not change serialVersionUID when upgrading! */
		private static final long serialVersionUID = 5207333637257818299L;
		
		/** Icons for collapsed and open panel */
		private static final Shape iconMinimize, iconMaximize;
		
		final Rectangle2D iconBounds;
		
		static {
			// Both icons are defined on a unit square and scaled by 10, giving 10x10 pixels.
			// Minimize is a bar between about y=1.1 and y=4.4. Maximize is a full square with a
			// line at about y=3.3.
			GeneralPath p1 = new GeneralPath();
			p1.moveTo(0, 0.1111);
			p1.lineTo(1, 0.1111);
			p1.lineTo(1, 0.4444);
			p1.lineTo(0, 0.4444);
			p1.closePath();
			AffineTransform at = new AffineTransform();
			at.scale(10, 10);
			iconMinimize = at.createTransformedShape(p1);
			
			GeneralPath p2 = new GeneralPath();
			p2.moveTo(0, 0);
			p2.lineTo(1, 0);
			p2.lineTo(1, 1);
			p2.lineTo(0, 1);
			p2.closePath();
			p2.moveTo(0, 0.3333);
			p2.lineTo(1, 0.3333);
			iconMaximize = at.createTransformedShape(p2);
		}

		private String label;
		boolean expanded = true;
		
		OptionLabel(final String text, final boolean expand) {
			this(text);
			this.expanded = expand;
		}

		OptionLabel(final String text) {
			this.setLabel(text);
			this.setOpaque(true);
			this.setBackground(PreferenceManager.color.menu.get());
			ToolTipManager.sharedInstance().registerComponent(this);
			
			// The click area stays empty until the first paint, so clicks made before then toggle
			// nothing.
			iconBounds = new Rectangle2D.Float();
			this.addMouseListener(new MouseAdapter() {
				public void mouseClicked(final MouseEvent me) {
					// Only clicks inside the icon toggle the panel; clicks elsewhere on the label
					// are ignored.
					if (iconBounds.contains(me.getPoint())) {
						expanded = !expanded;
						fireActionPerformed();
						repaint();
					}
				}
				
				public void mouseEntered(final MouseEvent me) {}
				
				public void mouseExited(final MouseEvent me) {}
			});
		}
		
		public void addActionListener(final ActionListener l) {
			listenerList.add(ActionListener.class, l);
		}
		
		protected void fireActionPerformed() {
			Object[] listeners = listenerList.getListenerList();
			ActionEvent e = null;
			// The listener array holds (class, listener) pairs and is walked from the end. The
			// event is created once, and only if an ActionListener is present.
			for (int i = listeners.length - 2; i >= 0; i-=2) {
				if (listeners[i] == ActionListener.class) {
					if (e == null) {
						e = new ActionEvent(this,
								ActionEvent.ACTION_PERFORMED, null);
					}
					((ActionListener) listeners[i+1]).actionPerformed(e);
				}
			}
		}
		
		public String getLabel() {
			return label;
		}
		
		public Dimension getMinimumSize() {
			return new Dimension(150, 15);
		}
		
		public Dimension getPreferredSize() {
			return new Dimension(150, 15);
		}
		
		public String getToolTipText(final MouseEvent me) {
			if (iconBounds.contains(me.getPoint())) {
				if (expanded) {
					return "Minimize";
				}
				return "Maximize";
			} else {
				return "";
			}
		}
		
		/**
		 * Indicates if this OptionLabel is in an expanded state.
		 */
		public boolean isExpanded() {
			return expanded;
		}
		
		/** Rendering */
		public void paintComponent(final Graphics g) {
			int w = this.getWidth();
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;
			// Draws the separator line along the top edge.
			g2d.drawLine(0, 0, w, 0);
			
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
			g2d.setColor(PreferenceManager.color.text.get());
			g2d.drawString(label, 3, 11);
			
			// x, y, width and height defined by icon.

			g2d.translate(w - 13, 2);
			g2d.setColor(Color.WHITE);
			g2d.fill(isExpanded() ? iconMinimize : iconMaximize);
			g2d.setColor(Color.BLACK);
			g2d.draw(isExpanded() ? iconMinimize : iconMaximize);
			g2d.translate(13 - w, -1); // undo the horizontal translation
			
			// Recomputed on every paint so the click area follows the right edge after a resize.
			iconBounds.setFrame(w - 13, 1, 10, 10);
		}
		
		public void removeActionListener(final ActionListener l) {
			listenerList.remove(ActionListener.class, l);
		}
		
		public void setExpanded(final boolean b) {
			// Listeners fire even when the state does not change.
			expanded = b;
			fireActionPerformed();
			repaint();
		}
		
		public void setLabel(final String text) {
			label = text;
		}
		
	}
	
	/** Simple event listener for the custom component. */
	private final class ExpanderListener implements ActionListener {
		
		public void actionPerformed(final ActionEvent e) {
			for (OptionsSubpanel p : panels) {
				// Every subpanel, including the root, follows the header's state.
				p.setVisible(header.isExpanded());
			}
			revalidate();
		}
		
	}

}
