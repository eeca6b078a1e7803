package se.melsanor.stratigraph.core.util;

import javax.swing.JFrame;

/**
 * A top level frame to be managed by an {@link Application}.
 *
 */
public abstract class ApplicationFrame extends JFrame {

    /**
     * JFrame is Serializable; a fixed id keeps serialized forms compatible when this class
     * changes.
     */
    private static final long serialVersionUID = -4709431997487586232L;

    /**
     * The identity of this frame and its {@link Application}.
     */
    protected final WindowID winID;

    /**
     * The messenger used to show messages to the user.
     */
    protected final Messenger messenger;

    /**
     * Create a frame with the given id and messenger.
     *
     * @param winID
     *            The window id associated with the specific application
     * @param messenger
     *            the messenger used to show messages to the user
     */
    protected ApplicationFrame(WindowID winID, Messenger messenger) {
        super();
        // Application finds and compares windows by id, so a frame without one is rejected. The
        // messenger may be null, and Application then uses the console.
        if (winID == null) {
            throw new IllegalArgumentException("winID may not be null");
        }
        this.winID = winID;
        this.messenger = messenger;
    }

    /**
     * Enhance this method of ApplicationFrame in order to implement
     * application-specific operations performed when this instance is closing.
     */
    public abstract void atClosing();

    /**
     * Gets the window id of this frame.
     *
     * @return the window id.
     */
    public final WindowID getId() {
        return winID;
    }

    /**
     * Gets the user-interface for presenting messages and display help.
     *
     * @return the user-interface
     */
    public final Messenger getMessenger() {
        return messenger;
    }
}
