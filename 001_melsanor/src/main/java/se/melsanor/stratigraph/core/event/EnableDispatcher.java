package se.melsanor.stratigraph.core.event;

import java.util.Arrays;
import java.util.Collection;

import se.melsanor.stratigraph.core.datatype.Command;

/**
 * A specific message dispatcher that enables and disables the components of
 * commands, such as menu items and buttons.
 */
public final class EnableDispatcher extends EventDispatcher<EnableProducer, EnableCommand, EnableListener> {

  /**
   * Initialize the message dispatcher
   * @param producer message sender, original source
   */
  public EnableDispatcher(EnableProducer producer) { super(producer); }

  /* (non-Javadoc)
   * @see se.melsanor.stratigraph.core.event.EventDispatcher#sendMessage(java.lang.Enum, java.lang.Object[])
   */
  @Override
  @SuppressWarnings("unchecked")
  protected void sendMessage(EnableCommand opt, Object... args) {
    for(EnableListener listener : getListeners()) {
      switch (opt) {
      case ENABLE:
        listener.enableChange((Boolean) args[0], (Collection<Command>) args[1]);
        break;
      case CLEAR_GRAPH:
        // Each listener disables the graph commands it controls itself.
        listener.enableChange(false, Arrays.asList(listener.enableGraphCommands()));
        break;
      }
    }
  }

  /**
   * Sends a request to enable or disable the components of the given commands.
   * @param enable true to enable, false to disable
   * @param commands the commands to change
   */
  public void sendEnableEvent(boolean enable, Command... commands) {
    sendMessage(EnableCommand.ENABLE, enable, Arrays.asList(commands));
  }

  /**
   * Sends a request to disable the graph commands of every listener, as when
   * the graph is cleared.
   */
  public void sendEnableClearGraphEvent() {
    sendMessage(EnableCommand.CLEAR_GRAPH);
  }
}
