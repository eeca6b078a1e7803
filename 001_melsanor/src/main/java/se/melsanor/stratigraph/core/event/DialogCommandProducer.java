package se.melsanor.stratigraph.core.event;

import se.melsanor.stratigraph.core.util.EventProducer;

/**
 * A component that requests dialogs, and which lets listeners register to
 * receive the requests.
 */
public interface DialogCommandProducer extends EventProducer {

    public void addDialogCommandListener(DialogCommandListener listener);

    public void removeDialogCommandListener(DialogCommandListener listener);
}
