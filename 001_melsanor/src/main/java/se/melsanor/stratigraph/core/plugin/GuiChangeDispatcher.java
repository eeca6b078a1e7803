/*
 * Broadcasts changes to GUI elements (menu buttons, menus, options panel components and status
 * panel components) to the registered listeners. Each public send method passes a command with a
 * collection action and the element as varargs. sendMessage then casts them back and calls the
 * matching listener method on each listener in turn.
 */
package se.melsanor.stratigraph.core.plugin;

import javax.swing.JMenu;

import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.event.EventDispatcher;
import se.melsanor.stratigraph.core.gui.components.MenuImageButton;
import se.melsanor.stratigraph.core.gui.components.OptionsPanelComponent;
import se.melsanor.stratigraph.core.gui.components.StatusPanelComponent;

public class GuiChangeDispatcher extends
		EventDispatcher<GuiChangeProducer, Command, GuiChangeListener> {
	
	public GuiChangeDispatcher(GuiChangeProducer source) {
		super(source);
	}
	
	public void sendButtonEvent(CollectionAction action, MenuImageButton button) {
		sendMessage(Command.BUTTON, action, button);
	}
	
	public void sendMenuEvent(CollectionAction action, JMenu menu) {
		sendMessage(Command.MENU, action, menu);
	}
	
	@Override
	protected void sendMessage(Command cmd, Object... args) {
		for(final GuiChangeListener listener : getListeners()) {
			switch(cmd) {
			case BUTTON:
				listener.guiButton(source, (CollectionAction) args[0],
						(MenuImageButton) args[1]);
				break;
			case MENU:
				listener.guiMenu(source, (CollectionAction) args[0],
						(JMenu) args[1]);
				break;
			case OPTIONSPANEL:
				listener.guiOptionPanel(source, (CollectionAction) args[0],
						(OptionsPanelComponent) args[1]);
				break;
			case STATUSPANEL:
				listener.guiStatusPanel(source, (CollectionAction) args[0],
						(StatusPanelComponent) args[1]);
				break;
			}
		}
	}
	
	public void sendOptionsPanelEvent(CollectionAction action, OptionsPanelComponent panelComponent) {
		sendMessage(Command.OPTIONSPANEL, action, panelComponent);
	}
	
	public void sendStatusPanelEvent(CollectionAction action, StatusPanelComponent panelComponent) {
		sendMessage(Command.STATUSPANEL, action, panelComponent);
	}
	
}
