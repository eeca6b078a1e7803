package se.melsanor.stratigraph.core.event;

import se.melsanor.stratigraph.core.datatype.Command;

/**
 * A specific message dispatcher for system global commands. 
 */
public final class SystemCommandDispatcher extends EventDispatcher<SystemCommandProducer, Command, SystemCommandListener> {
  
  /**
   * Initialize the message dispatcher
   * @param producer message sender, original source
   */
  public SystemCommandDispatcher(SystemCommandProducer producer) { super(producer); }

  /* (non-Javadoc)
   * @see se.melsanor.stratigraph.core.event.EventDispatcher#sendMessage(java.lang.Enum, java.lang.Object[])
   */
  @Override
  protected void sendMessage(Command opt, Object... args) {
    
    // Every registered listener gets the same callback, one listener at a time. Any extra args are
    // ignored.
    for(SystemCommandListener listener : getListeners()) {
      switch (opt) {
      case SYSTEM_EXIT:
        listener.systemExit();
        break;
      case SYSTEM_WINDOW_CLOSE:
        listener.systemClose();
        break;
      case SYSTEM_WINDOW_NEW:
        listener.systemNewWindow();
        break;
      case SYSTEM_COPY_GRAPH:
        listener.systemCopyGraph();
        break;
      case SYSTEM_ZOOM_TO_FIT:
        listener.systemZoomToFit();
        break;
      // Command values without a listener method are dropped without notice.
      default:
        break;
      }
    }
  }

  
  /**
   * Sends a system command message to system event listen to close and reset the system.
   */
  public void sendSystemClose() {
    // Listeners handle the close themselves; the dispatcher only forwards the command.
    sendMessage(Command.SYSTEM_WINDOW_CLOSE);
  }

  /**
   * Sends a system command to exit the system.
   */
  public void sendSystemExit() {
    sendMessage(Command.SYSTEM_EXIT);
  }

  
  /**
   * Sends a system command to create a new window with a clean system.
   */
  public void sendSystemNewWindow() {
    sendMessage(Command.SYSTEM_WINDOW_NEW);
  }
  
  /**
   * Sends a system command to copy the graph.
   */
  public void sendSystemCopyGraph()
  {
	sendMessage(Command.SYSTEM_COPY_GRAPH);
  }

  /**
   * Sends a system command to fit the graph in the window.
   */
  public void sendSystemZoomToFit() {
    sendMessage(Command.SYSTEM_ZOOM_TO_FIT);
  }
}
