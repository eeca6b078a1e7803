package se.melsanor.stratigraph.core.event;

import java.util.EventListener;

/**
 * Listener interface for system command listeners.
 * Sends system commands between in-direct communication between different windows.
 */
public interface SystemCommandListener extends EventListener { 
    /**
     * Each callback maps to exactly one Command in SystemCommandDispatcher.sendMessage.
     */
    void systemClose(); //A systemCommandClose was sent
    void systemExit();
    void systemNewWindow();
    void systemCopyGraph();
    void systemZoomToFit();
}
