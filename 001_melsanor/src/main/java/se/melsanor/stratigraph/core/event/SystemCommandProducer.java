package se.melsanor.stratigraph.core.event;

import se.melsanor.stratigraph.core.util.EventProducer;

/**
 * A component that sends system commands, and which lets listeners register
 * to receive them.
 */
public interface SystemCommandProducer extends EventProducer {

    public void addSystemCommandListener(SystemCommandListener listener);

    public void removeSystemCommandListener(SystemCommandListener listener);
}
