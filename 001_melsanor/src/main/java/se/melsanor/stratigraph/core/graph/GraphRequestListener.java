/*
 * Declares the callbacks that GraphRequestDispatcher invokes, one per graph command. The
 * dispatcher loops over its registered listeners and calls the matching method on each in turn,
 * synchronously, so an implementation runs on the sender's thread before the send call returns.
 */
package se.melsanor.stratigraph.core.graph;

import java.awt.Color;
import java.util.EventListener;

import se.melsanor.stratigraph.core.datatype.Command;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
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
 * Listener for graph related requests sent by a
 * {@link GraphRequestDispatcher}.
 *
 */
public interface GraphRequestListener extends EventListener {

    void graphActivateEdge(final CFEdge edge);

    void graphActivateNode(final CFNode node);

    void graphAddStructureFilter(final StructureFilter filter);

    void graphDeleteEdge(final CFEdge edge);

    void graphDeleteGroup(final CFGroup group);

    void graphDeleteNode(final CFNode node);

    void graphDeleteNodes();

    /**
     * From the dispatcher the command is either GRAPH_DELETE_HIDDEN_NODE or
     * GRAPH_DELETE_MARKED_NODE, so one implementation can branch on which nodes to delete.
     */
    void graphDeleteFilterNodes(final Command command);

    void graphUndeleteAllNodes();

    void graphUndeleteLastNode();

    void graphSelectNode(final CFStructureNode<?> node);

    void graphEndRecursion();

     <T extends Structure<T>> void
     graphExpandAll(final CFStructureNode<T> node,
                    final boolean recursive);

     <T extends Structure<T>> void
     graphExpandDownwards(final CFStructureNode<T> node,
                          final boolean recursive);

     <T extends Structure<T>> void
     graphExpandUpwards(final CFStructureNode<T> node,
                        final boolean recursive);

    /**
     * The dispatcher unboxes a Float argument into delta, so a null Float given to
     * sendMoveNodeEvent fails before this method is reached.
     */
    void graphMoveNode(final CFNode node, final float delta);

     <T extends Structure<T>> void
     graphNew(final T structure,
              final Expander<T> expander,
              final SetupSignature signature);

    void graphNewDesigner(final DesignerFactory<?> factory);

    void graphRemoveStructureFilter(final short id);

    void graphRepaint();

    void graphSetActiveAsStartNode();

    /**
     * The dispatcher passes one of six commands here: GRAPH_SELECT_ALL, NONE, BELOW, ABOVE, MARKED
     * or INVERT.
     */
    void graphSelectNodes(final Command command);

    void graphUpdateFilter(final short id, final VisualFilterState vfs);

    void graphUpdateNodes();

    /**
     * Arguments arrive in the order sendUpdateStructureFilter packed them.
     */
    void graphUpdateStructureFilter(final short id,
                                    final StructureFilter.Relation rel,
                                    final String field,
                                    final Condition condition);

    /**
     * Called for GRAPH_STRUCTURE_FILTER_MARK_COLOR with the filter id and colour from the message
     * arguments.
     */
    void graphSetFilterMarkColor(final short id,
                                 final Color markColor);
}
