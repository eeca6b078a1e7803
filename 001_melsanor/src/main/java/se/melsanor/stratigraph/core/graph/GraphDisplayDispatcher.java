package se.melsanor.stratigraph.core.graph;

import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.util.Map;

import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.datatype.ZoomActions;
import se.melsanor.stratigraph.core.event.EventDispatcher;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFLevel;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.plugin.DesignerFactory;

/**
 * Used to send address messages from a {@link GraphDisplayProducer} to
 * each of it's {@link GraphDisplayListener}s.
 * 
 * @see EventDispatcher
 * 
 */
public final class GraphDisplayDispatcher extends
        EventDispatcher<GraphDisplayProducer, DisplayCommand, GraphDisplayListener> {

    /**
     * Create a new instance of {@code GraphDisplayDispatcher} with a specified
     * source of events ({@link GraphDisplayProducer}).
     * 
     * @param source
     *            source of this {@code GraphDisplayDispatcher}
     */
    public GraphDisplayDispatcher(final GraphDisplayProducer source) {
        super(source);
    }

    /**
     * Address an event of type {@code designer changed} to each
     * {@link GraphDisplayListener}.
     * 
     * @param designer
     *            new {@link DesignerFactory} assigned to {@code Graph}.
     */
    public void sendDesignerEvent(final DesignerFactory<?> designer) {
        // The DESIGNER_CHANGED branch reads no parameters, so the designer argument and the values
        // passed here never reach a listener. Listeners get only the notification.
        sendMessage(DisplayCommand.DESIGNER_CHANGED, this, null);
    }

    /**
     * Address an event of type {@code edge activated} to each
     * {@link GraphDisplayListener}.
     * 
     * @param edge
     *            the activated {@link CFEdge}
     * @param context
     *            {@link CFItem} context of the activated edge
     */
    public void sendEdgeActivatedEvent(final CFEdge edge, final CFItem context) {
        sendMessage(DisplayCommand.EDGE_ACTIVATED, edge, context);
    }

    /**
     * Address an event of type {@code Edges changed} to each of it's listeners.
     * 
     * @param action
     *            {@link CollectionAction} triggering the event
     * @param edges
     *            A {@code Collection} of updated Edges
     */
    public void sendEdgesEvent(final CollectionAction action,
            final Iterable<CFEdge> edges) {
        // Null or empty edge collections send nothing. iterator() is called here once only to test
        // for content, and listeners iterate the same Iterable again.
        if (edges != null && edges.iterator().hasNext()) {
            sendMessage(DisplayCommand.EDGE, action, edges);
        }
    }

    /**
     * Address an event of type {@code cleared graph} to each of it's listeners.
     */
    public void sendGraphClearedEvent() {
        // GRAPH messages carry only the action; the nested switch in sendMessage maps DELETE to
        // graphCleared.
        sendMessage(DisplayCommand.GRAPH,
                CollectionAction.DELETE);
    }

    /**
     * Address an event of type {@code graph focus active} to each of it's
     * listeners.
     */
    public void sendGraphFocusActiveEvent() {
        sendMessage(DisplayCommand.GRAPH_FOCUS_ACTIVE);
    }

    /**
     * Address an event of type {@code set graph focus point} to each of it's
     * listeners.
     * 
     * @param point
     *            new focus {@link Point2D}
     */
    public void sendGraphFocusEvent(final Point2D point) {
        sendMessage(DisplayCommand.GRAPH_FOCUS, point);
    }

    /**
     * Address an event of type {@code graph focus start} to each of it's
     * listeners.
     */
    public void sendGraphFocusStartEvent() {
        sendMessage(DisplayCommand.GRAPH_FOCUS_START);
    }

    /**
     * Address an event of type {@code Graph created} to each
     * {@link GraphDisplayListener}.
     */
    public void sendGraphNewEvent() {
        // ADD is mapped to graphNew by the nested GRAPH switch in sendMessage.
        sendMessage(DisplayCommand.GRAPH, CollectionAction
                .ADD);
    }

    /**
     * Address an event of type {@code resized graph} to each of it's listeners.
     * 
     * @param size
     *            updated {@link Dimension2D} of the {@code Graph}
     * @param mousePosition
     *            Position of the mouse pointer triggering the action
     */
    public void sendGraphSizeEvent(final Dimension2D size, final Point2D mousePosition) {
        sendMessage(DisplayCommand.GRAPH_RESIZED, size, mousePosition);
    }

    /**
     * Address an event of type {@code Graph updated} to each
     * {@link GraphDisplayListener}.
     */
    public void sendGraphUpdateEvent() {
        // UPDATE is mapped to graphUpdated by the nested GRAPH switch in sendMessage.
        sendMessage(DisplayCommand.GRAPH, CollectionAction.UPDATE);
    }

    /**
     * Address an event of type {@code Graph zoom changed} to each
     * {@link GraphDisplayListener}.
     * 
     * @param zoom
     *            the {@link ZoomActions} to apply
     */
    public void sendGraphZoomEvent(final ZoomActions zoom) {
        sendMessage(DisplayCommand.GRAPH_ZOOM, zoom);
    }

    /**
     * Address an event of type {@code Levels changed} to each of it's listeners.
     * 
     * @param action
     *            {@link CollectionAction} triggering the event
     * @param levels
     *            a {@code Map} of updated Levels and the {@code CFLevel}
     *            giving new shoring effect to each level
     */
    public void sendLevelsEvent(final CollectionAction action,
            final Map<CFLevel, CFLevel> levels) {
        // A null or empty map sends nothing, so listeners never see an empty level change.
        if (levels != null && !levels.isEmpty()) {
            sendMessage(DisplayCommand.LEVEL, action, levels);
        }
    }

    /**
     * Address an event of type {@code moved levels} to each of it's listeners.
     * 
     * @param levels
     *            {@code Map} of updated Levels and new yValues
     */
    public void sendLevelsMovedEvent(final Map<CFLevel, Float> levels) {
        // A null or empty map sends nothing.
        if (levels != null && !levels.isEmpty()) {
            sendMessage(DisplayCommand.LEVEL_RESIZED,
                    levels);
        }
    }

    /**
     * Sends an event to all {@code GraphDisplayListener}s in a raw format.
     * 
     * @param command
     *            {@link DisplayCommand} denoting the message to send
     * @param parameters
     *            {@link Object}s specifying some attribute of the message
     */
    @Override
    protected void sendMessage(final DisplayCommand command,
            final Object... parameters) {
        // Listeners are called one after another from getListeners(). Parameters are positional
        // and cast per command, so each send method must pass them in the order its branch reads
        // them. A wrong type throws ClassCastException after earlier listeners were already
        // called.
        for (final GraphDisplayListener listener : this.getListeners()) {
            switch (command) {
            case DESIGNER_CHANGED:
                listener.graphDesignerChanged();
                break;
            case EDGE_ACTIVATED:
                listener.graphEdgeActivated((CFEdge) parameters[0],
                        (CFItem) parameters[1]);

                break;
            case EDGE:
                // The generic cast is unchecked, so a wrong element type fails only when a
                // listener reads the collection.
                listener.graphEdges((CollectionAction) parameters[0],
                        (Iterable<CFEdge>) parameters[1]);
                break;
            case GRAPH:
                // A null action throws NullPointerException here. Any action other than ADD,
                // DELETE or UPDATE reaches no listener method.
                switch ((CollectionAction) parameters[0]) {
                case ADD:
                    listener.graphNew();
                    break;
                case DELETE:
                    listener.graphCleared();
                    break;
                case UPDATE:
                    listener.graphUpdated();
                    break;
                }
                break;
            case GRAPH_RESIZED:
                listener.graphResized((Dimension2D) parameters[0],
                        (Point2D) parameters[1]);
                break;
            case LEVEL:
                listener
                        .graphLevels((CollectionAction) parameters[0],
                                (Map<CFLevel, CFLevel>) parameters[1]);
                break;
            case LEVEL_RESIZED:
                listener.graphLevelsMoved((Map<CFLevel, Float>) parameters[0]);
                break;
            case NODE:
                listener
                        .graphNodes((CollectionAction) parameters[0],
                                (Map<CFNode, CFNode>) parameters[1]);
                break;
            case NODE_ACTIVATED:
                listener.graphNodeActivated((CFNode) parameters[0],
                        (CFItem) parameters[1]);
                break;
            // The float from sendNodeMovedEvent arrives autoboxed as a Float.
            case NODE_MOVED:
                listener.graphNodeMoved((CFNode) parameters[0],
                        (Float) parameters[1]);
                break;
            case STATE_CHANGED:
                listener
                        .graphStateChanged((Map<CFItem, VisualState>) parameters[0]);
                break;
            case GRAPH_FOCUS:
                listener.graphSetFocusPoint((Point2D) parameters[0]);
                break;
            case GRAPH_FOCUS_ACTIVE:
                listener.graphSetFocusActive();
                break;
            case GRAPH_FOCUS_START:
                listener.graphSetFocusStart();
                break;
            case GRAPH_ZOOM:
                listener.graphZoom((ZoomActions) parameters[0]);
                break;
            }
        }
    }

    /**
     * Address an event to all listeners of this object's event producer
     * indicating that a node was activated.
     * 
     * @param node
     *            a {@code CFNode} that was clicked/toggled
     * @param context
     *            the {@code CFItem} context related to the updated state
     */
    public void sendNodeActivatedEvent(final CFNode node, final CFItem context) {
        sendMessage(DisplayCommand.NODE_ACTIVATED, node, context);
    }

    /**
     * Address an event of type {@code moved node} to each of it's listeners,
     * unless the value equals the node's current x coordinate.
     * 
     * @param node
     *            a {@code CFNode} that was moved
     * @param yValue
     *            the value sent along with the moved {@code CFNode}
     */
    public void sendNodeMovedEvent(final CFNode node, final float yValue) {
        // No event is sent when the value equals node.getX(). Because this is a float comparison,
        // a NaN value always sends. A null node throws NullPointerException.
        if (node.getX() != yValue) {
            sendMessage(DisplayCommand.NODE_MOVED,
                    node, yValue);
        }
    }

    /**
     * Address an event of type {@code Nodes changed} to each of it's listeners.
     * 
     * @param action
     *            {@link CollectionAction} triggering the event
     * @param nodes
     *            {@code Map} of {@code CFNode}-s before and after
     */
    public void sendNodesEvent(final CollectionAction action,
            final Map<CFNode, CFNode> nodes) {
        // Unlike the edge, level and state senders, this one forwards the map even when it is null
        // or empty.
        sendMessage(DisplayCommand.NODE, action, nodes);
    }

    /**
     * Address an event of type {@code state changed} to each of it's listeners.
     * 
     * @param items
     *            {@code Map} of {@link CFItem}s and their new
     *            {@link VisualState}s
     */
    public void sendStateEvent(final Map<CFItem, VisualState> items) {
        // A null or empty map sends nothing.
        if (items != null && !items.isEmpty()) {
            sendMessage(DisplayCommand.STATE_CHANGED, items);
        }
    }
}
