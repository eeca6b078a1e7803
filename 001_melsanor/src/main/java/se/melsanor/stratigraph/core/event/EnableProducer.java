package se.melsanor.stratigraph.core.event;

import se.melsanor.stratigraph.core.util.EventProducer;

/**
 * A component that requests enabling and disabling of commands, and which
 * lets listeners register to receive the requests.
 */
public interface EnableProducer extends EventProducer {

    public void addEnableListener(EnableListener listener);

    public void removeEnableListener(EnableListener listener);
}
