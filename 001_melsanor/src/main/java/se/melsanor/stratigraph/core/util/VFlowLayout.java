package se.melsanor.stratigraph.core.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * This is a layout manager for Containers that stacks the visible components
 * vertically in a single column. Each component gets the inner width of the
 * container and its own preferred height. The alignment decides where the
 * column is placed vertically inside the container.
 */
public final class VFlowLayout implements LayoutManager, Serializable {

	/**
	 * Alignment values. setAlignment keeps the given value in newAlign and stores LEADING as TOP
	 * and TRAILING as BOTTOM in align; placement and getAlignment use newAlign.
	 */
	public static final int                 BOTTOM						= 2;
	public static final int                 CENTER						= 1;
	public static final int                 LEADING						= 3;
	public static final int                 TOP							= 0;
	public static final int                 TRAILING					= 4;

	/**
	 * Fixed so serialized instances stay readable while the fields keep their names and types.
	 */
	private static final long    serialVersionUID	= 3273298121387280837L;

	int                                     align, hgap, newAlign, vgap;

	/**
	 * Creates a new instance of VFlowLayout with top alignment and a default 5
	 * pixel horizontal and vertical gap.
	 */
	public VFlowLayout() {
		this(TOP, 5, 5);
	}

	/**
	 * Creates a new instance of VFlowLayout with the specified alignment and a
	 * default 5 pixel horizontal and vertical gap.
	 */
	public VFlowLayout(int align) {
		this(align, 5, 5);
	}

	/**
	 * Creates a new instance of VFlowLayout with the specified alignment and the
	 * specified horizontal and vertical gaps.
	 */
	public VFlowLayout(int align, int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
		setAlignment(align);
	}

	/**
	 * Not used by this layout.
	 */
	@Override
	public void addLayoutComponent(String name, Component comp) {}

	/**
	 * Gets the alignment.
	 */
	public int getAlignment() {
		return newAlign;
	}

	/**
	 * Gets the horizontal gap between components.
	 */
	public int getHgap() {
		return hgap;
	}

	/**
	 * Gets the vertical gap between components.
	 */
	public int getVgap() {
		return vgap;
	}

	/**
	 * Lays out the specified container using this layout.
	 */
	@Override
	public void layoutContainer(Container target) {
		// Measuring and placing both run under the AWT tree lock so the child list cannot change
		// midway.
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			Dimension size = target.getSize();
			// Inner height left for the column after the insets and one vgap above and below it.
			int maxheight = size.height - (insets.top + insets.bottom + vgap * 2);
			int nmembers = target.getComponentCount();
			int x = insets.left + hgap, y = 0, width = size.width - (insets.left + insets.right + hgap * 2);
			for (int i = 0; i < nmembers; i++) {
				Component m = target.getComponent(i);
				if (m.isVisible()) {
					Dimension pref = m.getPreferredSize();
					// The gap is added only once something is stacked, so it lands between
					// components: heights 40 and 50 with vgap 5 give y = 95.
					if (y > 0) {
						y += vgap;
					}
					y += pref.height;
				}
			}
			// Sizes must be set before moveComponents, which reads each current size to place the
			// component and to advance y.
			for (int i = 0; i < nmembers; i++) {
				Component m = target.getComponent(i);
				if (m.isVisible()) {
					m.setSize(width, m.getPreferredSize().height);
				}
			}
			// The unused height drives the vertical offset. With height 200, no insets and vgap 5,
			// maxheight is 190; with y = 95 the rest is 95 and CENTER starts the column 47 pixels
			// lower. Content taller than the inner height makes the rest negative.
			moveComponents(target, x, insets.top + vgap, width, maxheight - y, 0, nmembers);
		}
	}

	/**
	 * Returns the minimum dimensions needed to layout the components contained
	 * in the specified target container.
	 * 
	 * @param target
	 *            the specified component being laid out
	 * @see Container
	 * @see #preferredLayoutSize
	 * @return the minimum dimensions to lay out the subcomponents of the
	 *         specified container
	 */
	@Override
	public Dimension minimumLayoutSize(Container target) {
		// The minimum height counts only insets and the two outer gaps, not component heights; the
		// width is the widest minimum width plus insets and gaps.
		synchronized (target.getTreeLock()) {
			Dimension dim = new Dimension(0, 0);
			int nmembers = target.getComponentCount();
			for (int i = 0; i < nmembers; i++) {
				Component m = target.getComponent(i);
				if (m.isVisible()) {
					Dimension d = m.getMinimumSize();
					dim.width = Math.max(dim.width, d.width);
				}
			}
			Insets insets = target.getInsets();
			dim.width += insets.left + insets.right + hgap * 2;
			dim.height += insets.top + insets.bottom + vgap * 2;
			return dim;
		}
	}

	/**
	 * Stacks the visible components from rowStart up to, not including, rowEnd, starting at y plus
	 * an offset chosen by newAlign from the unused height.
	 */
	private void moveComponents(Container target, int x, int y, int width, int height, int rowStart, int rowEnd) {
		synchronized (target.getTreeLock()) {
			// LEADING and any unlisted value get no offset, the same as TOP.
			switch (newAlign) {
				case TOP:
					y += 0;
					break;
				case CENTER:
					y += height / 2;
					break;
				case BOTTOM:
					y += height;
					break;
				case TRAILING:
					y += height;
					break;
			}
			for (int i = rowStart; i < rowEnd; i++) {
				Component m = target.getComponent(i);
				if (m.isVisible()) {
					// Centers horizontally; once layoutContainer has set every visible width to
					// width, the offset is zero.
					m.setLocation(x + (width - m.getSize().width) / 2, y);
					y += m.getSize().height + vgap;
				}
			}
		}
	}

	/**
	 * Returns the preferred dimensions for this layout given the components in
	 * the specified target container.
	 * 
	 * @param target
	 *            the container that needs to be laid out
	 * @see Container
	 * @see #minimumLayoutSize
	 * @return the preferred dimensions to lay out the subcomponents of the
	 *         specified container
	 */
	@Override
	public Dimension preferredLayoutSize(Container target) {
		synchronized (target.getTreeLock()) {
			Dimension dim = new Dimension(0, 0);
			int nmembers = target.getComponentCount();
			boolean first = true;
			for (int i = 0; i < nmembers; i++) {
				Component m = target.getComponent(i);
				if (m.isVisible()) {
					Dimension d = m.getPreferredSize();
					dim.width = Math.max(dim.width, d.width);
					// Preferred heights are summed with one vgap between neighbours; the outer gaps
					// are added below.
					if (!first) {
						dim.height += vgap;
					}
					first = false;
					dim.height += d.height;
				}
			}
			Insets insets = target.getInsets();
			dim.width += insets.left + insets.right + hgap * 2;
			dim.height += insets.top + insets.bottom + vgap * 2;
			return dim;
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

	/**
	 * Not used by this layout.
	 */
	@Override
	public void removeLayoutComponent(Component comp) {}

	/**
	 * Sets the alignment.
	 */
	public void setAlignment(int align) {
		// newAlign keeps the raw value, so getAlignment returns LEADING or TRAILING as given.
		this.newAlign = align;
		switch (align) {
			case LEADING:
				this.align = TOP;
			break;
			case TRAILING:
				this.align = BOTTOM;
			break;
			default:
				this.align = align;
		}
	}

	/**
	 * Sets the horizontal gap between components.
	 */
	public void setHgap(int hgap) {
		this.hgap = hgap;
	}

	/**
	 * Sets the vertical gap between components.
	 */
	public void setVgap(int vgap) {
		this.vgap = vgap;
	}

	/**
	 * Returns a string representation of this VFlowLayout object and its
	 * values.
	 * 
	 * @return a string representation of this layout
	 */
	@Override
	public String toString() {
		String str = "";
		// This reads align, which holds the mapped value, so LEADING and TRAILING print as top and
		// bottom.
		switch (align) {
			case TOP:
				str = ",align=top";
			break;
			case CENTER:
				str = ",align=center";
			break;
			case BOTTOM:
				str = ",align=bottom";
			break;
			case LEADING:
				str = ",align=leading";
			break;
			case TRAILING:
				str = ",align=trailing";
			break;
		}
		return getClass().getName() + "[hgap=" + hgap + ",vgap=" + vgap + str + "]";
	}
}
