package se.melsanor.stratigraph.core.graph;

import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFLevel;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.structure.MatrixSize;
import se.melsanor.stratigraph.core.structure.Strata;

/**
 * An abstract adapter class for receiving graph events. The methods in this
 * class are empty; this class is provided as a convenience for easily creating
 * listeners by extending this class and overriding only the methods of
 * interest.
 * 
 * @see GraphMonitorListener
 */
public abstract class GraphMonitorAdapter implements GraphMonitorListener {

    /**
     * Every callback here is empty, so a subclass overrides only what it needs. A method added to
     * GraphMonitorListener also needs an empty body here, or concrete subclasses that do not
     * override it stop compiling.
     */
    @Override
    public void graphCleared(final Graph graph) {
        /*
         * Do nothing
         */
    }

    @Override
    public void graphDataContainer(final Graph graph, final CollectionAction action,
            final CFItem item, final GraphContainer datacontainer) {
        /*
         * Do nothing
         */
    }
    
    @Override
    public void graphEdge(final Graph graph, final CollectionAction action,
            final CFEdge edge) {
        /*
         * Do nothing
         */
    }

	@Override
	public void graphExpansionDialogMonitor(final Graph graph, final ExpansionMonitor monitor) {
        /*
         * Do nothing
         */
	}
	@Override
	public void graphExpansionEnds(final Graph graph) {
        /*
         * Do nothing
         */
	}

	@Override
	public void graphExpansionMonitor(final Graph graph, final ExpansionMonitor monitor) {
        /*
         * Do nothing
         */
	}

	/**
	 * monitorable is the hasMonitor flag from sendExpansionStartEvent, unboxed from the Boolean
	 * message parameter.
	 */
	@Override
	public void graphExpansionStarts(final Graph graph, final boolean monitorable) {
        /*
         * Do nothing
         */
	}

    @Override
    public void graphLevel(final Graph graph, final CollectionAction action,
            final CFLevel level) {
        /*
         * Do nothing
         */
    }
	/**
	 * Reached only for a GRAPH message with ADD. rootStrata and size come from sendNewGraphEvent.
	 */
	@Override
	public void graphNew(final Graph graph, final Strata rootStrata, final MatrixSize size) {
        /*
         * Do nothing
         */
	}

	@Override
	public void graphNewStartNode(final Graph graph,
	                final CFStructureNode<?> startNode) {
        /*
         * Do nothing
         */
	}

	/**
	 * Only CFStructureNode instances get here, because sendNodeEvent filters all other nodes out.
	 */
	@Override
	public void graphNode(final Graph graph,
			            final CollectionAction action, final CFNode node) {
		/*
         * Do nothing
         */
	}
}
