/*
 * Gives each GUI change callback an empty body, so a listener can extend this class and override
 * only the element kinds it needs.
 */
package se.melsanor.stratigraph.core.plugin;

import javax.swing.JMenu;

import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.gui.components.MenuImageButton;
import se.melsanor.stratigraph.core.gui.components.OptionsPanelComponent;
import se.melsanor.stratigraph.core.gui.components.StatusPanelComponent;

/**
 * Abstract although it declares no abstract methods, so it is only used through a subclass.
 */
public abstract class GuiChangeAdapter implements GuiChangeListener {

    @Override
    public void guiButton(Object id, CollectionAction action, MenuImageButton item) {
    }

    @Override
    public void guiMenu(Object id, CollectionAction action, JMenu menu) {
    }

    @Override
    public void guiOptionPanel(Object id, CollectionAction action, OptionsPanelComponent item) {
    }

    @Override
    public void guiStatusPanel(Object id, CollectionAction action, StatusPanelComponent item) {
    }
}
