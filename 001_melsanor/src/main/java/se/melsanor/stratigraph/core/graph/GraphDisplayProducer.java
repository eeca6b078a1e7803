package se.melsanor.stratigraph.core.graph;

import se.melsanor.stratigraph.core.util.EventProducer;

/**
 * A component that sends graph display events, and which lets listeners
 * register to receive them.
 */
public interface GraphDisplayProducer extends EventProducer {

    public void addGraphDisplayListener(GraphDisplayListener listener);

    public void removeGraphDisplayListener(GraphDisplayListener listener);
}
