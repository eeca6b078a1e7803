/*
 * Receives notice of changes to a button, menu, options panel component or status panel component,
 * each call carrying an id, the collection action and the element itself.
 */
package se.melsanor.stratigraph.core.plugin;

import java.util.EventListener;

import javax.swing.JMenu;

import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.gui.components.MenuImageButton;
import se.melsanor.stratigraph.core.gui.components.OptionsPanelComponent;
import se.melsanor.stratigraph.core.gui.components.StatusPanelComponent;

public interface GuiChangeListener extends EventListener {

    public void guiButton(Object id, CollectionAction action, MenuImageButton item);

    /**
     * Only this callback takes a plain Swing menu rather than one of the project's own components.
     */
    public void guiMenu(Object id, CollectionAction action, JMenu menu);

    public void guiOptionPanel(Object id, CollectionAction action, OptionsPanelComponent item);

    public void guiStatusPanel(Object id, CollectionAction action, StatusPanelComponent item);
}
