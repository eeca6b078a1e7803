package se.melsanor.stratigraph.core.event;

import java.io.File;

import se.melsanor.stratigraph.core.datatype.Command;

/**
 * A specific message dispatcher for dialog commands.
 */
public final class DialogCommandDispatcher extends EventDispatcher<DialogCommandProducer, Command, DialogCommandListener> {

  /**
   * Initialize the message dispatcher
   * @param producer message sender, original source
   */
  public DialogCommandDispatcher(DialogCommandProducer producer) { super(producer); }

  /* (non-Javadoc)
   * @see se.melsanor.stratigraph.core.event.EventDispatcher#sendMessage(java.lang.Enum, java.lang.Object[])
   */
  @Override
  protected void sendMessage(Command opt, Object... args) {
    for(DialogCommandListener listener : getListeners()) {
      switch (opt) {
      case DIALOG_ABOUT:
        listener.showDialogAbout();
        break;
      case DIALOG_QUICK_HELP:
        listener.showDialogQuickHelp();
        break;
      case DIALOG_GRAPH_OPTIONS:
        listener.showDialogGraphOptions();
        break;
      case DIALOG_GRAPH_NEW:
        listener.showDialogNewGraph();
        break;
      case DIALOG_GRAPH_OPEN:
        listener.showDialogOpen((File) args[0]);
        break;
      case DIALOG_PAGE_SETUP:
        listener.showDialogPageSetup();
        break;
      case DIALOG_PLUGINS:
        listener.showDialogPlugins();
        break;
      case DIALOG_PRINT:
        listener.showDialogPrint();
        break;
      case DIALOG_GRAPH_SAVE:
        listener.showDialogSave();
        break;
      case DIALOG_ZOOM:
        listener.showDialogZoom();
        break;
      // Command values without a listener method are dropped without notice.
      default:
        break;
      }
    }
  }

  /**
   * Sends a command to display the about dialog.
   */
  public void sendShowDialogAbout() {
    sendMessage(Command.DIALOG_ABOUT);
  }

  /**
   * Sends a command to display the quick help.
   */
  public void sendShowQuickHelp() {
    sendMessage(Command.DIALOG_QUICK_HELP);
  }

  /**
   * Sends a command to display the graph options dialog.
   */
  public void sendShowDialogGraphOptions() {
    sendMessage(Command.DIALOG_GRAPH_OPTIONS);
  }

  /**
   * Sends a command to display the new graph dialog.
   */
  public void sendShowDialogNewGraph() {
    sendMessage(Command.DIALOG_GRAPH_NEW);
  }

  /**
   * Sends a command to open a graph.
   * @param file the file to open, or null to let the user choose one
   */
  public void sendShowDialogOpen(File file) {
    sendMessage(Command.DIALOG_GRAPH_OPEN, file);
  }

  /**
   * Sends a command to display the page setup dialog.
   */
  public void sendShowDialogPageSetup() {
    sendMessage(Command.DIALOG_PAGE_SETUP);
  }

  /**
   * Sends a command to display the plug-ins dialog.
   */
  public void sendShowDialogPlugins() {
    sendMessage(Command.DIALOG_PLUGINS);
  }

  /**
   * Sends a command to display the print dialog.
   */
  public void sendShowDialogPrint() {
    sendMessage(Command.DIALOG_PRINT);
  }

  /**
   * Sends a command to display the save dialog.
   */
  public void sendShowDialogSave() {
    sendMessage(Command.DIALOG_GRAPH_SAVE);
  }

  /**
   * Sends a command to display the zoom dialog.
   */
  public void sendShowDialogZoom() {
    sendMessage(Command.DIALOG_ZOOM);
  }
}
