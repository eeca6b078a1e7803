package se.melsanor.stratigraph.core.graph;

import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.util.EventListener;
import java.util.Map;

import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.datatype.ZoomActions;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFLevel;
import se.melsanor.stratigraph.core.graph.cf.CFNode;

/**
 * Interface used by {@link GraphDisplayDispatcher} to notify classes
 * connected to a graph about user-dependent events in the graph display.
 * <p>
 * Methods in this interface should be designed to receive input coming from the
 * graph and alter the look and feel of the implementing class accordingly.
 * </p>
 * 
 * @see Graph
 * 
 */
public interface GraphDisplayListener extends EventListener {
    /**
     * Denotes an event comming from a graph indicating that all data has been
     * removed from the graph
     */
    void graphCleared();

    /**
     * Denotes an event comming from a graph indicating that a new
     * designer factory has been assigned to it.
     */
    void graphDesignerChanged();

    /**
     * Denotes an event comming from a graph indicating that an edge context has
     * been activated
     * 
     * @param edge
     *            {@code CFEdge} that was activated
     * @param context
     *            {@link CFItem} context of the activated edge
     */
    void graphEdgeActivated(final CFEdge edge, final CFItem context);

    /**
     * Denotes an event comming from a graph indicating that Edges have been
     * added, removed or updated.
     * 
     * @param action
     *            the {@link CollectionAction} acting on the objects
     * @param edges
     *            {@code CFEdge}s in question
     */
    void graphEdges(final CollectionAction action,
            final Iterable<CFEdge> edges);

    /**
     * Denotes an event comming from a graph indicating that Levels have been
     * added, removed or updated.
     * 
     * @param action
     *            the {@link CollectionAction} acting on the objects
     * @param levels
     *            {@code Map} of updated Levels and the {@code CFLevel} giving
     *            new shoring effect to each level
     */
    void graphLevels(final CollectionAction action,
            final Map<CFLevel, CFLevel> levels);

    /**
     * Denotes an event comming from a graph indicating that {@code CFLevel}s
     * have changed their yValue
     * 
     * @param levels
     *            a {@code Map} of new yValues
     */
    void graphLevelsMoved(final Map<CFLevel, Float> levels);

    /**
     * Denotes an event comming from a graph indicating that it has been
     * reinitialized/now has content
     */
    void graphNew();

    /**
     * Denotes an event comming from a graph indicating that a {@code Node}
     * context has been activated
     * 
     * @param node
     *            {@code CFNode} that was activated
     * @param context
     *            {@link CFItem} context of the activated node
     */
    void graphNodeActivated(final CFNode node,
            final CFItem context);

    /**
     * Denotes an event coming from a graph indicating that a {@code Node} item
     * has been moved on the plane
     * 
     * @param node
     *            a {@code CFNode} in question
     * @param yValue
     *            the value sent along with the moved {@code CFNode}
     */
    void graphNodeMoved(final CFNode node,
		    final Float yValue);

    /**
     * Denotes an event comming from a graph indicating that data objects,
     * {@code Node}s, have been moved, added, updated or removed from the graph
     * data
     * 
     * @param action {@link CollectionAction} acting on the objects
     * @param nodes  {@code Map} of {@code CFNode}-s before and after
     */
    void graphNodes(final CollectionAction action,
            final Map<CFNode, CFNode> nodes);

    /**
     * Denotes an event comming from a graph indicating that it has been resized
     * 
     * @param size
     *            new {@link Dimension2D} of the graph
     * @param mousePosition
     *            Position of the mouse pointer triggering the action
     */
    void graphResized(final Dimension2D size,
            final Point2D mousePosition);

    /**
     * Denotes an event comming from a graph indicating that the visual state of
     * an object has changed.
     * 
     * @param items
     *            {@link Map} containing the new states as values matched to the
     *            corresponding {@link CFItem} objects as keys.
     */
    void graphStateChanged(final Map<CFItem, VisualState> items);

    /**
     * Denotes an event comming from a graph indicating that it's content has
     * been updated
     */
    void graphUpdated();

    /**
     * Denotes an event comming from a graph indicating that center point should
     * be changed
     * 
     * @param point
     *            new {@link Point2D}
     */
    void graphSetFocusPoint(final Point2D point);

	/**
	 * Denotes an event comming from a graph indicating that the zoom should
	 * be changed
	 * 
	 * @param zoom
	 *            {@link ZoomActions}
	 */
    void graphZoom(final ZoomActions zoom);

	/**
	 * Denotes an event coming from a graph indicating that the focus is active
	 */
    void graphSetFocusActive();

	/**
	 * Denotes an event comming from a graph indicating that focusing starts
	 */
    void graphSetFocusStart();
}
