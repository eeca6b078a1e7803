/*
 * Answers a data request for one window's graph. execute looks up the graph by the extension's
 * window ID and refuses an empty graph. For GET_STRUCTURE it wraps the active structure node's
 * structure in a successful Result, together with the graph's setup name, expander label, strata,
 * size parameters and the node's eigenvalues. Every other request, GET_EXPANDERS included, ends in
 * an error Result carrying an MCSException.
 */
package se.melsanor.stratigraph.plugin.extension.mcs;

import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.plugin.Result;
import se.melsanor.stratigraph.core.plugin.StructureContainer;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.Eigenvalue;

/**
 * Handles the request to fetch data from the active structure.
 */
public final class MCSRequestDataContainer implements MCSRequestContainer {

    /**
     * Fixed at construction; it selects the branch that execute takes.
     */
    private final MCSRequestDataType request;

    public MCSRequestDataContainer(MCSRequestDataType request) {
        // Checked only when assertions are enabled; without them a null request would throw
        // NullPointerException at the switch in execute.
        assert request != null;
        this.request = request;
    }

    /**
     * Wraps the structure with the graph's setup name, expander label, strata, size parameters and
     * the given eigenvalues. The block parameters are the structure's own.
     */
    private <T extends Structure<T>>
            Result createStructureResult(Graph graph, T structure, Eigenvalue[] eigs) {
        return Result.success(
                new StructureContainer(structure,
                    graph.getGraph().getSetup().getName(),
                    graph.getGraph().getExpander().getLabel(),
                    graph.getGraph().getStrata(),
                    structure.getBlockParameters(),
                    graph.getGraph().getExpander().getSizeParameters(),
                    eigs));
    }

    /**
     * Wraps the structure of the node, with its eigenvalues; the node's type gives the structure
     * type.
     */
    private <T extends Structure<T>> Result createStructureResult(Graph graph, CFStructureNode<T> node) {
        // The eigenvalues come from the structure's regular indices, so the Result carries what
        // the node's structure reports at the time of the call.
        return createStructureResult(graph, node.getStructure(),
                node.getStructure().getRegularIndices().getEigenvalues());
    }

    @Override
    public Result execute(MCSToolboxExtension server) {
        // The graph belongs to the window the extension was loaded in, so a request only sees that
        // window's graph.
        Graph graph = GraphManager.local(server.getWinID());
        Result result;

        // Checked first, so an empty graph gives the same single error whatever the request.
        if (graph.isEmpty()) {
            result = Result.error(new MCSException("The graph is empty."));
        } else {

            switch(request) {
            case GET_STRUCTURE:
                CFItem item = graph.getActive();
                // instanceof is also false for null, so a missing active item and a non-structure
                // item both end in this error.
                if (item == null || !(item instanceof CFStructureNode)) {
                    result = Result.error(
                            new MCSException("The active item is not a structure node."));
                } else {
                    CFStructureNode<?> node = (CFStructureNode<?>) item;
                    result = createStructureResult(graph, node);
                }
                break;

            case GET_TOLERANCE:
                result = Result.error(new MCSException("The request GET_TOLERANCE is not implemented."));
                break;

            case GET_BOUNDS:
                result = Result.error(new MCSException("The request GET_BOUNDS is not implemented."));
                break;

            // GET_EXPANDERS lands here; MCSRequestInfoContainer is the container that answers it.
            default:
                result = Result.error(new MCSException("Unknown request."));
            }
        }
        return result;
    }

    public MCSRequestDataType getRequest() {
        return request;
    }

    @Override
    public boolean hasData() {
        // Reported as true for every request, including requests that end in an error Result.
        return true;
    }

}
