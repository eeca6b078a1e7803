package se.melsanor.stratigraph.core.graph;

import java.awt.Color;

import se.melsanor.stratigraph.core.datatype.Command;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.event.EventDispatcher;
import se.melsanor.stratigraph.core.filter.Condition;
import se.melsanor.stratigraph.core.filter.StructureFilter;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFGroup;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.plugin.DesignerFactory;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.Structure;

/**
 * This class offers a dispatching function that dispatches messages regarding
 * to the stratigraph graph to all of its registered listeners.
 * The dispatching is done synchronously.
 *
 */
public final class GraphRequestDispatcher
extends EventDispatcher<GraphRequestProducer, Command, GraphRequestListener> {

    /**
     * Listener storage and lookup come from EventDispatcher; this class only turns each command
     * into the matching listener call.
     */
    public GraphRequestDispatcher(final GraphRequestProducer producer) {
        super(producer);
    }

    public void sendActivateEdgeEvent(final CFEdge edge) {
        sendMessage(Command.GRAPH_ACTIVATE_EDGE, edge);
    }

    public void sendActivateNodeEvent(final CFNode node) {
        sendMessage(Command.GRAPH_ACTIVATE_NODE, node);
    }

    /**
     * Send notifications to all listeners that a deletion of nodes has
     * occurred.
     *
     * @param command Command that represents what type of node should be
     * deleted.
     */
    public void sendDeleteNodesEvent(final Command command) {
        // Only commands whose case in sendMessage reads no arguments can be sent here, such as
        // GRAPH_DELETE_NODE, GRAPH_DELETE_HIDDEN_NODE and GRAPH_DELETE_MARKED_NODE.
        // GRAPH_DELETE_EDGE or GRAPH_DELETE_GROUP would fail on args[0] with an
        // ArrayIndexOutOfBoundsException once a listener is registered.
        sendMessage(command);
    }

    /**
     * Send notifications to all listeners that any operation due to
     * recursion should be terminated directly.
     */
    public void sendEndRecursionEvent() {
        sendMessage(Command.GRAPH_END_RECURSION);
    }

    /**
     * Send notifications to all listeners that an expand all operation
     * should be performed on the given node.
     *
     * @param node from where to begin the expansion.
    * @param recursive if the expansion should be done recursively.
     */
    public void sendExpandAllEvent(final CFNode node, final boolean recursive) {
        sendMessage(Command.GRAPH_EXPAND_ALL, node, recursive);
    }

    /**
     * Send notifications to all listeners that an expand downwards operation
     * should be performed on the given node.
     *
     * @param node from where to begin the expansion.
     * @param recursive if the expansion should be done recursively.
     */
    public void sendExpandDownwardsEvent(final CFNode node,
                                         final boolean recursive) {
        sendMessage(Command.GRAPH_EXPAND_DOWNWARDS, node, recursive);
    }

    /**
     * Send notifications to all listeners that an expand upwards operation
     * should be performed on the given node.
     *
     * @param node from where to begin the expansion.
     * @param recursive if the expansion should be done recursively.
     */
    public void sendExpandUpwardsEvent(final CFNode node,
                                       final boolean recursive) {
        sendMessage(Command.GRAPH_EXPAND_UPWARDS, node, recursive);
    }

    /**
     * Send notifications to all listeners that a repaint operation should
     * be performed.
     */
    public void sendGraphRepaint() {
        sendMessage(Command.GRAPH_REPAINT);
    }

    /**
     * Sends a message to all graph listeners.
     *
     * @param command the action command for the message.
     * @param args arguments to use for different commands.
     */
    @Override
    protected void sendMessage(final Command command,
                               final Object... args) {
        // Each case fixes the position and boxed type of its arguments, and a wrong count or type
        // throws ArrayIndexOutOfBoundsException or ClassCastException. The casts run inside the
        // listener loop. With no listeners, bad arguments go unnoticed. With several listeners,
        // the ones before a failing call have already been notified, and the exception reaches the
        // sender.
        CFNode node;
        Float position;
        StructureFilter structureFilter;
        short id;
        String field;
        for (GraphRequestListener listener : getListeners()) {
            switch (command) {
            case GRAPH_EXPAND_ALL:
                // The node must be a CFStructureNode, although the send methods accept any CFNode.
                // The raw cast passes its structure type unchecked, and a null flag throws
                // NullPointerException when it is unboxed to boolean.
                node = (CFNode) args[0];
                Boolean b = (Boolean) args[1];
                listener.graphExpandAll((CFStructureNode) node, b);
                break;
            case GRAPH_ACTIVATE_NODE:
                node = (CFNode) args[0];
                listener.graphActivateNode(node);
                break;
            case GRAPH_ACTIVATE_EDGE:
                CFEdge edge = (CFEdge) args[0];
                listener.graphActivateEdge(edge);
                break;
            case GRAPH_DELETE_EDGE:
                edge = (CFEdge) args[0];
                listener.graphDeleteEdge(edge);
                break;
            case GRAPH_DELETE_GROUP:
                CFGroup group = (CFGroup) args[0];
                listener.graphDeleteGroup(group);
                break;
            case GRAPH_SELECT_NODE:
                node = (CFNode) args[0];
                listener.graphSelectNode((CFStructureNode) node);
                break;
            case GRAPH_END_RECURSION:
                listener.graphEndRecursion();
                break;
            case GRAPH_FILTER_UPDATE:
                // The short parameter arrives boxed as a Short through varargs, and an Integer
                // here would throw ClassCastException. For example, sendUpdateFilter((short) 3,
                // vfs) gives args {Short 3, vfs}.
                id = (Short) args[0];
                VisualFilterState vfs = (VisualFilterState) args[1];
                listener.graphUpdateFilter(id, vfs);
                break;
            case GRAPH_UPDATE_NODES:
                listener.graphUpdateNodes();
                break;
            case GRAPH_EXPAND_DOWNWARDS:
                node = (CFNode) args[0];
                listener.graphExpandDownwards((CFStructureNode) node,
                                              (Boolean) args[1]);
                break;
            case GRAPH_EXPAND_UPWARDS:
                node = (CFNode) args[0];
                listener.graphExpandUpwards((CFStructureNode) node,
                                            (Boolean) args[1]);
                break;
            case GRAPH_MOVE_NODE:
                node = (CFNode) args[0];
                // graphMoveNode takes a primitive float, so a null position throws
                // NullPointerException on unboxing.
                position = (Float) args[1];
                listener.graphMoveNode(node, position);
                break;
            case GRAPH_SET_START:
                listener.graphSetActiveAsStartNode();
                break;
            case GRAPH_REPAINT:
                listener.graphRepaint();
                break;
            case GRAPH_STRUCTURE_FILTER_UPDATE:
                id = (Short) args[0];
                // The order id, relation, field, condition must match the argument order in
                // sendUpdateStructureFilter.
                StructureFilter.Relation rel = (StructureFilter.Relation) args[1];
                field = (String) args[2];
                Condition cond = (Condition) args[3];
                listener.graphUpdateStructureFilter(id, rel, field, cond);
                break;
            case GRAPH_STRUCTURE_FILTER_ADD:
                structureFilter = (StructureFilter) args[0];
                listener.graphAddStructureFilter(structureFilter);
                break;
            case GRAPH_STRUCTURE_FILTER_REMOVE:
                id = (Short) args[0];
                listener.graphRemoveStructureFilter(id);
                break;
            case GRAPH_DESIGNER:
                DesignerFactory factory = (DesignerFactory) args[0];
                listener.graphNewDesigner(factory);
                break;
            case GRAPH_STRUCTURE_FILTER_MARK_COLOR:
                short filterId = (Short) args[0];
                Color color = (Color) args[1];
                listener.graphSetFilterMarkColor(filterId, color);
                break;
            case GRAPH_DELETE_NODE:
                listener.graphDeleteNodes();
                break;
            case GRAPH_DELETE_HIDDEN_NODE:
            case GRAPH_DELETE_MARKED_NODE:
                // The command itself is passed on, so one listener method can tell hidden from
                // marked deletion.
                listener.graphDeleteFilterNodes(command);
                break;
            case GRAPH_SELECT_ALL:
            case GRAPH_SELECT_NONE:
            case GRAPH_SELECT_BELOW:
            case GRAPH_SELECT_ABOVE:
            case GRAPH_SELECT_MARKED:
            case GRAPH_SELECT_INVERT:
                // The command is passed through, so the listener decides which of the six
                // selections to apply.
                listener.graphSelectNodes(command);
                break;
            case GRAPH_UNDELETE_NODES:
                listener.graphUndeleteAllNodes();
                break;
            case GRAPH_UNDELETE_LAST_NODE:
                listener.graphUndeleteLastNode();
                break;
            // Commands without a case here are dropped without error or notice.
            default:

            }
        }
    }

    /**
     * Sends the new graph designer.
     *
     * @param factory the factory that creates the desired graph designer.
     */
    public void sendNewDesignerEvent(final DesignerFactory<?> factory) {
        sendMessage(Command.GRAPH_DESIGNER, factory);
    }

    /**
     * Sends a new graph.
     *
     * @param structure the structure to put in the graph.
     * @param expander an expander that can expand new parts of the
     * structure.
     * @param signature the setup information.
     * @param <T> datatype of arrangement in graph, must be a subclass of
     * a Structure.
     */
    public <T extends Structure<T>> void sendNewGraphEvent(
        final T structure, final Expander<T> expander,
        final SetupSignature signature) {

        // Listeners are called directly rather than through sendMessage. This keeps the shared
        // type T of structure and expander, which an Object array would lose.
        for (GraphRequestListener l : getListeners()) {
            l.graphNew(structure, expander, signature);
        }
    }

    /**
     * Sends a select event.
     *
     * @param command command what kind of select event should be sent.
     */
    public void sendSelectEvent(final Command command) {
        // Only argument-free select commands work here. GRAPH_SELECT_NODE reads args[0] and would
        // throw, so it goes through sendSelectNodeEvent.
        this.sendMessage(command);
    }

    public void sendSelectNodeEvent(final CFStructureNode<?> node) {
        sendMessage(Command.GRAPH_SELECT_NODE, node);
    }

    public void sendSetActiveAsStartEvent() {
        sendMessage(Command.GRAPH_SET_START);
    }

    public void sendUpdateFilter(final short id, final VisualFilterState vfs) {
        sendMessage(Command.GRAPH_FILTER_UPDATE, id, vfs);
    }

    public void sendUpdateNodes() {
        sendMessage(Command.GRAPH_UPDATE_NODES);
    }

    public void sendUpdateStructureFilter(final short id,
                                          final StructureFilter.Relation rel,
                                          final String field,
                                          final Condition condition) {

        sendMessage(Command.GRAPH_STRUCTURE_FILTER_UPDATE,
                    id, rel, field, condition);
    }

    public void sendAddStructureFilter(StructureFilter structureFilter) {
        sendMessage(Command.GRAPH_STRUCTURE_FILTER_ADD, structureFilter);
    }

    public void sendRemoveStructureFilter(final short id) {
        sendMessage(Command.GRAPH_STRUCTURE_FILTER_REMOVE, id);
    }

    public void sendChangeFilterMarkColor(final short id, final Color color) {
        sendMessage(Command.GRAPH_STRUCTURE_FILTER_MARK_COLOR, id, color);
    }

    /**
     * Sends that the given node will be moved to the given position.
     *
     * @param node the node that will be moved.
     * @param delta the position.
     */
    public void sendMoveNodeEvent(final CFNode node, final Float delta) {
        // A null delta is accepted here but throws NullPointerException when a listener is called,
        // because graphMoveNode takes a primitive float.
        sendMessage(Command.GRAPH_MOVE_NODE, node, delta);
    }
}
