package se.melsanor.stratigraph.core.graph;

import se.melsanor.stratigraph.core.util.EventProducer;

/**
 * A component that sends graph monitor events, and which lets listeners
 * register to receive them.
 */
public interface GraphMonitorProducer extends EventProducer {

    public void addGraphMonitorListener(GraphMonitorListener listener);

    public void removeGraphMonitorListener(GraphMonitorListener listener);
}
