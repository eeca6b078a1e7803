package se.melsanor.stratigraph.core.graph;

import se.melsanor.stratigraph.core.util.EventProducer;

/**
 * A component that sends graph requests, and which lets listeners
 * register to receive them.
 */
public interface GraphRequestProducer extends EventProducer {

    public void addGraphRequestListener(GraphRequestListener listener);

    public void removeGraphRequestListener(GraphRequestListener listener);
}
