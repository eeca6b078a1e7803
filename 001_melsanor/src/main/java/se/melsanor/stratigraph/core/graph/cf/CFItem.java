/*
 * Defines the abstract base for graph items, which carry a growable list of GraphContainer
 * attachments, a hidden flag and a visual state. Subclasses supply coordinates, bounds, filter
 * masks and formatted text. Containers are looked up by class, and the earliest matching one wins.
 * Location and popup position are derived from the abstract coordinates and bounds.
 */
package se.melsanor.stratigraph.core.graph.cf;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.NoSuchElementException;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.graph.GraphContainer;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Removable;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;

public abstract class CFItem implements Comparable<CFItem>, Removable {
	/**
	 * Holds the containers in insertion order, and transient keeps it out of Java serialization.
	 * Changes replace the whole array instead of editing it, so copies already returned stay as
	 * they were.
	 */
	transient GraphContainer[] data;
	
	
	/**
	 * Is set only through hide and is independent of the visual state.
	 */
	private boolean hidden;
	
	/**
	 * The visual state of this item; NORMAL until an item sets another one.
	 */
	private VisualState state;
	
	public CFItem() {
		data = new GraphContainer[0];
		hidden = false;
	}
	
	protected abstract void clear();
	
	/**
	 * Records that the filter with the given mask has visited this item.
	 */
	public abstract void addFilterMask(short filterMask);
	
	/**
	 * Returns -1, 0 or 1 by comparison alone, with no subtraction, so compare(Integer.MIN_VALUE,
	 * 1) gives -1 instead of an overflowed difference.
	 */
	protected static final int compare(int x1, int x2) {
		return (x1 == x2 ? 0 : (x1 > x2) ? 1 : -1);
	}
	
	public final void addDataContainer(GraphContainer container) {		
		// Grows the array by one on every call with no duplicate check. With two containers of one
		// class, lookups only ever see the earlier one.
		GraphContainer[] nd = new GraphContainer[data.length + 1];
		System.arraycopy(data, 0, nd, 0, data.length);
		nd[data.length] = container;
		data = nd;
	}
	
	public final <T extends GraphContainer> void deleteDataContainer(Class<T> ofType) {
		// Needs at least one container, because with an empty array this size is -1 and the
		// allocation throws NegativeArraySizeException.
		GraphContainer[] nd = new GraphContainer[data.length - 1];
		int c = 0;
		for (GraphContainer container: data) {
			// Check if element should be deleted.
			if (ofType.isInstance(container)) {
				// Copies the parts before and after the match. For [A, B, C] with B at c = 1, A
				// goes to nd[0] and C to nd[1].
				if (c > 0)
					System.arraycopy(data, 0, nd, 0, c);
				if (c != data.length - 1) {					
					System.arraycopy(data, c + 1, nd, c, data.length - c - 1);
				}
				data = nd;
				return;
			}			
			c++;
		}		
	}
	
	public abstract Rectangle2D getBounds2D();
	
	@SuppressWarnings("unchecked")
	public final <T extends GraphContainer> T getDataContainer(Class<T> ofType) {
		GraphContainer match = null;
		for (GraphContainer container: data) {
			// Matches subclasses of ofType too, because isInstance is used.
			if (ofType.isInstance(container)) {
				match = container;
				break;
			}
		}
		// A missing type surfaces as an exception, so callers unsure of presence check
		// hasDataContainer first.
		if (match == null)
			throw new NoSuchElementException();
		return (T) match;
	}
	
	public final GraphContainer[] getDataContainers() {
		// Gives callers their own array, so changing it does not alter this item's containers.
		GraphContainer[] copy = new GraphContainer[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		return copy;
	}

	public abstract VisualFilterState getFilterState();
	
	public abstract short getFilterMask();
	
	public abstract short getFilterMask(short filterMask);
	
	public abstract TextFormatterDrawer getGraphics();
	
	public final Point getLocation() {
		// Math.round on a float yields an int; for example, 2.5 becomes 3 and -2.5 becomes -2.
		return new Point(Math.round(getX()), Math.round(getY()));
	}
	
	public final Point2D getLocation2D() {
		return new Point2D.Float(getX(), getY());
	}
	
	public abstract Text getMathString();
	
	public abstract TextFormatterDrawer getPopupGraphics();
	
	/**
	 * Returns the point a popup of this item is placed at: the right side of the bounds when the
	 * popup opens rightward, otherwise the left side, at the vertical centre.
	 */
	public Point getPopupPosition(boolean rightJustify) {
		Rectangle2D bounds = getBounds2D();
		// Math.round on a double returns a long, hence the int cast.
		return new Point((int) Math.round(rightJustify ? bounds.getMaxX() : bounds.getMinX()),
				(int) Math.round(bounds.getCenterY()));
	}
	
	public VisualState getState() {
		return state;
	}
	
	public abstract float getX();
	
	public abstract float getY();

	public final <T extends GraphContainer> boolean hasDataContainer(Class<T> ofType) {
		boolean hasContainer = false;
		for (GraphContainer container: data) {
			// Scans every container without stopping early. The result is true exactly when
			// getDataContainer would not throw.
			hasContainer |= ofType.isInstance(container);
		}	
		return hasContainer;
	}
	
	@Override
	public abstract int hashCode();

	public final void hide(boolean condition) {
		hidden = condition;
	}
	
	public final boolean isHidden() {
		return hidden;
	}
	
	/**
	 * A deleted item stays in the graph with the state DELETED until it is undeleted.
	 */
	public boolean isDeleted() {
		// Goes through getState, so a subclass that overrides it changes this check too.
		return getState() == VisualState.DELETED;
	}
	
	public abstract void setFilterState(VisualFilterState filterState);
	
	/**
	 * Uses the parameter notation MU, the default of the structures.
	 */
	public void setMathString(Charset charSet, Notation notation) {
		setMathString(charSet, notation, ParamNotation.MU);
	}
	
	public abstract void setMathString(Charset charSet, Notation notation, ParamNotation paramNotation);
	
	public void setState(VisualState state) {
		this.state = state;
	}
	
	public abstract void setX(float x);
	
	public abstract void setY(float y);
		
	public abstract String toString(Charset charSet, Notation notation);
}
