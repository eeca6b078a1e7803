package se.melsanor.stratigraph.core.graph;

import java.util.EventListener;

import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFLevel;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.structure.MatrixSize;
import se.melsanor.stratigraph.core.structure.Strata;

/**
 * Callbacks dispatched by GraphMonitorDispatcher. Each receives the Graph that raised the event as
 * its first argument, so one listener can watch several graphs and tell them apart. The dispatcher
 * sends no UPDATE for the whole graph, only ADD through graphNew and DELETE through graphCleared.
 */
public interface GraphMonitorListener extends EventListener{
    /**
     * Denotes an event comming from a graph indicating that all data in the
     * graph has been removed
     */
    void graphCleared(final Graph graph);
    
    /**
     * Called for a DATACONTAINER message. The dispatcher passes the action first, then the CFItem
     * context, then the container, matching this signature even though sendContainerEvent takes
     * them in a different order.
     */
    void graphDataContainer(final Graph graph, final CollectionAction action,
    		final CFItem item, final GraphContainer container);

    /**
     * Denotes an event comming from a graph indicating that an Edge has been
     * added, removed or updated.
     * 
     * @param edge
     *            a {@code CFEdge} in question
     */
    void graphEdge(final Graph graph, final CollectionAction action,
    		final CFEdge edge);

	/**
	 * Signal that expansion dialog should be updated.
	 * @param monitor
	 *            {@link ExpansionMonitor} to update dialog with. Monitor
	 *            should not be {@code null}
	 */
	void graphExpansionDialogMonitor(final Graph graph, final ExpansionMonitor monitor);

	/**
	 * Denotes an event comming from a graph indicating that expansion is ended
	 */
	void graphExpansionEnds(final Graph graph);

	/**
	 * Denotes an event of {@code Command.EXPANSION_MONITOR} comming 
	 * from a graph indicating that an expansion monitor is created
	 */
	void graphExpansionMonitor(final Graph graph, final ExpansionMonitor monitor);

	/**
	 * Denotes an event comming from a graph indicating that expansion has started
	 */
	void graphExpansionStarts(final Graph graph, final boolean monitorable);

	/**
	 * Notify the listeners of a graph that {@code Level}s have been
	 * updated: deleted, added or updated.
	 * 
	 * @param action
	 *            denotes the operation on the level. Should be one of
	 *            <ul>
	 *            <li>Delete - levels were deleted from graph</li>
	 *            <li>Add - levels are new to the graph</li>
	 *            <li>Update - data flags for levels have been updated, levels
	 *            still remain same in layout</li>
	 *            </ul>
	 * @param level
	 *            the {@code CFLevel} in question
	 */
	void graphLevel(final Graph graph, final CollectionAction action, final CFLevel level);
    
    /**
     * Denotes an event comming from a graph indicating that it has content
     * 
     * 
     * @param graph the {@link Graph} sending the event
     * @param rootStrata
     *            The master {@link Strata}
     * @param matrixSize
     *            the {@link MatrixSize} of the graph
     */
    void graphNew(final Graph graph, final Strata rootStrata, final MatrixSize matrixSize);

    /**
     * Notify the listeners of a graph that a graph has been set with a new
     * start node.
     */
    void graphNewStartNode(final Graph graph, final CFStructureNode<?> startNode);

    /**
     * Denotes an event comming from a graph indicating that a node has been
     * changed
     * 
     * @param action
     *            the {@link CollectionAction} acting on the node
     * @param node
     *            a {@code CFNode} in question
     */
    void graphNode(final Graph graph, final CollectionAction action,
    		final CFNode node);
}
