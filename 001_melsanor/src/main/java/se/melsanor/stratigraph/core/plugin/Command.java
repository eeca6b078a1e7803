package se.melsanor.stratigraph.core.plugin;

/**
 * Kinds of GUI elements that GUI change events are sent for.
 *
 */
enum Command {
    /**
     * There is one constant per GuiChangeListener callback, and GuiChangeDispatcher picks the
     * callback by switching on it.
     */
    MENU, BUTTON, STATUSPANEL, OPTIONSPANEL;
}
