package se.melsanor.stratigraph.core.event;

import java.io.File;
import java.util.EventListener;

/**
 * Listener interface for dialog command listeners.
 * Each callback maps to exactly one Command in DialogCommandDispatcher.sendMessage.
 */
public interface DialogCommandListener extends EventListener {
    void showDialogAbout();
    void showDialogQuickHelp();
    void showDialogGraphOptions();
    void showDialogNewGraph();
    /**
     * @param f the file to open, or null to ask the user for one
     */
    void showDialogOpen(File f);
    void showDialogPageSetup();
    void showDialogPlugins();
    void showDialogPrint();
    void showDialogSave();
    void showDialogZoom();
}
