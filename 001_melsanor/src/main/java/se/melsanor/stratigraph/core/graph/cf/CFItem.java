package se.melsanor.stratigraph.core.graph.cf;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.NoSuchElementException;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.graph.GraphContainer;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.GraphicsDrawer;
import se.melsanor.stratigraph.core.util.Removable;
import se.melsanor.stratigraph.core.util.Text;

/**
 * Base of graph items. Data containers sit in an array that is replaced on every change, never
 * resized in place.
 */
public abstract class CFItem implements Comparable<CFItem>, Removable {
	transient GraphContainer[] data;
	
	
	private boolean hidden;
	
	public CFItem() {
		data = new GraphContainer[0];
		hidden = false;
	}
	
	protected abstract void clear();
	
	/**
	 * Returns -1, 0 or 1 by comparison rather than x1 - x2, which avoids int overflow. For
	 * example, MIN_VALUE - 1 would wrap around.
	 */
	protected static final int compare(int x1, int x2) {
		return (x1 == x2 ? 0 : (x1 > x2) ? 1 : -1);
	}
	
	public final void addDataContainer(GraphContainer container) {		
		// Each add grows the array by one. Duplicate types are kept, and lookups return the first
		// one.
		GraphContainer[] nd = new GraphContainer[data.length + 1];
		System.arraycopy(data, 0, nd, 0, data.length);
		nd[data.length] = container;
		data = nd;
	}
	
	/**
	 * Removes only the first container of the given type. With no match, data is left unchanged.
	 * With no containers at all, allocating length -1 throws NegativeArraySizeException.
	 */
	public final <T extends GraphContainer> void deleteDataContainer(Class<T> ofType) {
		GraphContainer[] nd = new GraphContainer[data.length - 1];
		int c = 0;
		for (GraphContainer container: data) {
			// Check if element should be deleted.
			if (ofType.isInstance(container)) {
				// Copies the part before the match, then the part after it. For length 3 and match
				// at 1, it copies one element from 0 and one element from 2.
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
			if (ofType.isInstance(container)) {
				match = container;
				break;
			}
		}
		if (match == null)
			throw new NoSuchElementException();
		return (T) match;
	}
	
	public final GraphContainer[] getDataContainers() {
		// Callers get a copy, so changing the returned array does not affect this item.
		GraphContainer[] copy = new GraphContainer[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		return copy;
	}

	public abstract GraphicsDrawer getGraphics();
	
	public final Point getLocation() {
		// Rounds the float coordinates to the nearest int.
		return new Point(Math.round(getX()), Math.round(getY()));
	}
	
	public final Point2D getLocation2D() {
		return new Point2D.Float(getX(), getY());
	}
	
	public abstract Text getMathString();
	
	public abstract VisualState getState();
	
	public abstract float getX();
	
	public abstract float getY();

	public final <T extends GraphContainer> boolean hasDataContainer(Class<T> ofType) {
		boolean hasContainer = false;
		for (GraphContainer container: data) {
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
	
	public abstract void setMathString(Charset charSet, Notation notation);
	
	public abstract void setState(VisualState state);	
		
	public abstract String toString(Charset charSet, Notation notation);
}
