/*
 * Fans graph-model events out to every registered GraphMonitorListener, always passing the owning
 * Graph as the listener's first argument. The package-private send methods pack a Command and
 * positional arguments into sendMessage. sendMessage loops over the listeners and casts those
 * arguments back by position for each command, so the order a send method uses must match the
 * casts in its switch case.
 */
package se.melsanor.stratigraph.core.graph;

import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.event.EventDispatcher;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFLevel;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.structure.MatrixSize;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.Application;

public final class GraphMonitorDispatcher extends
        EventDispatcher<Graph, Command, GraphMonitorListener> {


    /**
     * The given graph becomes this.source, which sendMessage hands to every listener callback.
     */
    protected GraphMonitorDispatcher(final Graph source) {
        super(source);
    }
    
    /**
     * Arguments are reordered to action, context, container because the DATACONTAINER case reads
     * them in exactly that positional order.
     */
    void sendContainerEvent(final CFItem context, final GraphContainer container, final CollectionAction action) {
    	this.sendMessage(Command.DATACONTAINER, action, context, container);
    }

    void sendEdgeEvent(final CFEdge edge, final CollectionAction action) {
            this.sendMessage(Command.EDGE, action, edge);
    }

	void sendExpansionDialogEvent(final ExpansionMonitor monitor) {
		this.sendMessage(Command.EXPANSION_DIALOG_UPDATE, monitor);
	}
	
	void sendExpansionEndEvent() {
        sendMessage(Command.EXPANSION_END);
	}

	
	void sendExpansionMonitorEvent(final ExpansionMonitor monitor) {
		this.sendMessage(Command.EXPANSION_MONITOR, monitor);
	}
	
	/**
	 * The boolean is autoboxed into the Object array and unboxed again by the Boolean cast in the
	 * EXPANSION_START case.
	 */
	void sendExpansionStartEvent(final boolean hasMonitor) {
		this.sendMessage(Command.EXPANSION_START, hasMonitor);
	}
    
    /**
     * Send a message of {@code Command.GRAPH} with
     * {@code CollectionAction.DELETE} to each of the monitor listeners.
     */
	void sendGraphClearedEvent() {
        sendMessage(Command.GRAPH,
                CollectionAction.DELETE);
	}

    void sendLevelEvent(final CFLevel level, final CollectionAction action) {
            this.sendMessage(Command.LEVEL, action, level);
    }

    /**
     * The switch runs inside the listener loop, so the command is re-dispatched once per listener;
     * with no listeners registered nothing is evaluated or cast.
     */
    @Override
    protected void sendMessage(final Command command, final Object... parameters) {
        for (final GraphMonitorListener listener : this.getListeners()) {
            switch (command) {
			case DATACONTAINER:
				listener.graphDataContainer(this.source, (CollectionAction) parameters[0], 
						(CFItem) parameters[1], (GraphContainer)parameters[2]);
				break;
			case EDGE:
				listener.graphEdge(this.source, (CollectionAction) parameters[0], 
						(CFEdge) parameters[1]);
				break;
			case EXPANSION_END:
				listener.graphExpansionEnds(this.source);
				break;
			case EXPANSION_START:
				listener.graphExpansionStarts(this.source,(Boolean)parameters[0]);
				break;
			case EXPANSION_MONITOR:
				listener.graphExpansionMonitor(this.source, (ExpansionMonitor)parameters[0]);
				break;
			case EXPANSION_DIALOG_UPDATE:
				listener.graphExpansionDialogMonitor(this.source, (ExpansionMonitor)parameters[0]);
				break;
			case GRAPH:
				// For GRAPH, ADD also reads the root Strata and MatrixSize from positions 1 and 2,
				// DELETE needs only the action, and any other action is silently ignored.
				switch ((CollectionAction) parameters[0]) {
	                case ADD:
	                    listener.graphNew(this.source, (Strata) parameters[1], 
	                    		(MatrixSize) parameters[2]);
	                    break;
	                case DELETE:
	                    listener.graphCleared(this.source);
	                    break;
	                default:
	                	break;
				}
				break;
			case NEW_START:
				// Logs one debug line per listener before delivering the new start node.
				Application.debug("Send graphNewStartNode event to %s.",
						listener.toString());
				listener.graphNewStartNode(this.source,
								(CFStructureNode<?>) parameters[0]);
				break;
			case LEVEL:
				listener.graphLevel(this.source, (CollectionAction) parameters[0], 
						(CFLevel) parameters[1]);
				break;
			case NODE:
				listener.graphNode(this.source, (CollectionAction) parameters[0], 
						(CFNode) parameters[1]);
				break;
            default:
                break;
            }
        }
    }

	/**
	 * Send a message of {@code Command.GRAPH} with
	 * {@code CollectionAction.ADD} to each of the monitor listeners.
	 */
	void sendNewGraphEvent(final Strata rootStrata, final MatrixSize size) {
        sendMessage(Command.GRAPH,
                CollectionAction.ADD, rootStrata, size);
	}
	
	/**
	 * Callers must pass a CFStructureNode, since the NEW_START case casts the argument to
	 * CFStructureNode<?>.
	 */
	void sendNewStartEvent(final CFNode startNode) {
        this.sendMessage(Command.NEW_START, startNode);
	}

	void sendNodeEvent(final CFNode node, final CollectionAction action) {
		// Only structure nodes are forwarded; any other CFNode is dropped without notifying
		// listeners.
		if (node instanceof CFStructureNode) {
			this.sendMessage(Command.NODE, action, node);
		}
	}
}
