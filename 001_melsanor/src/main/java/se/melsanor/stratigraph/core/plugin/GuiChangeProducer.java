/*
 * Lets GuiChangeListener objects be registered and removed, on top of the EventProducer contract.
 */
package se.melsanor.stratigraph.core.plugin;

import se.melsanor.stratigraph.core.util.EventProducer;

public interface GuiChangeProducer extends EventProducer {

    public void addGuiChangeListener(GuiChangeListener listener);

    public void removeGuiChangeListener(GuiChangeListener listener);
}
