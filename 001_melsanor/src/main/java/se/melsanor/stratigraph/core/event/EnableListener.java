package se.melsanor.stratigraph.core.event;

import java.util.Collection;
import java.util.EventListener;

import se.melsanor.stratigraph.core.datatype.Command;

/**
 * Listener interface for components whose commands are enabled and disabled,
 * such as menus and buttons.
 */
public interface EnableListener extends EventListener {

    /**
     * @return the graph commands this listener controls; all of them are
     *         disabled when the graph is cleared
     */
    Command[] enableGraphCommands();

    /**
     * Enables or disables the components of the given commands. Commands the
     * listener has no component for are ignored.
     * @param enabled true to enable, false to disable
     * @param commands the commands to change
     */
    void enableChange(boolean enabled, Collection<Command> commands);
}
