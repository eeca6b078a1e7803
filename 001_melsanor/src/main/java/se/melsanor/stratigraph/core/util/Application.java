package se.melsanor.stratigraph.core.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;

/**
 * A class to connect to the message Console to serve incoming messages from
 * various sources in various programs.
 *
 */

public abstract class Application<W extends ApplicationFrame> implements
        MessageRouter {

    /**
     * The current top level application.
     */
    public static Application<?> application;

    /**
     * The default messenger to show system console messages.
     */
    public static final Messenger messenger = new ConsoleMessenger();

    /**
     * Show a debug message.
     *
     * @param text
     *            the message or formatting object
     * @param args
     *            the message formatting arguments
     */
    public static final Message.Return debug(final String text,
            final Object... args) {
        // Debug messages carry no title and no window id. Unless verbose mode is on, route drops
        // them and returns null.
        return route(null, new Message(Message.Level.DEBUG,
                Message.Interaction.MESSAGE, null, text, args));
    }

    /**
     * Show an error.
     *
     * @param text
     *            the message or formatting object
     * @param args
     *            the message formatting arguments
     */
    public static final void error(final String text, final Object... args) {
        // With five arguments this binds to the overload that takes a throwable. So id, throwable
        // and title are null, interaction is MESSAGE, and the routing result is discarded.
        error(null, null, null, text, args);
    }

    /**
     * Show an error.
     *
     * @param id
     *            the target window id or null
     * @param interaction
     *            the required interaction level
     * @param throwable
     *            a throwable instance or null
     * @param title
     *            the message title
     * @param text
     *            the message or formatting object
     * @param args
     *            the message formatting arguments
     */
    public static final Message.Return error(final WindowID id,
            final Message.Interaction interaction, final Throwable throwable,
            final String title, final String text, final Object... args) {
        final Message message = new Message(Message.Level.ERROR, interaction,
                title, text, args);
        // The throwable is set after construction because the constructor takes none; callers may
        // pass null for it.
        message.setThrowable(throwable);
        return route(id, message);
    }

    /**
     * Show an error.
     *
     * @param id
     *            the target window id or null
     * @param throwable
     *            a throwable instance or null
     * @param title
     *            the message title
     * @param text
     *            the message or formatting object
     * @param args
     *            the message formatting arguments
     */
    public static final Message.Return error(final WindowID id,
            final Throwable throwable, final String title, final String text,
            final Object... args) {
        return error(id, Message.Interaction.MESSAGE, throwable, title, text,
                args);
    }

    /**
     * Gets the current program instance or null.
     *
     * @return null or the current program instance
     */
    @SuppressWarnings("unchecked")
    public static final <W extends ApplicationFrame> Application<W> getApplication() {
        // Unchecked: W is chosen by the caller and is not verified here. A mismatch shows up as a
        // ClassCastException where the caller uses a window as W.
        return (Application<W>) application;
    }

    /**
     * Return the code source location of this package.
     *
     * @return the code source location of this package
     */
    public static final URL getCodeLocation() {
        return Application.class.getProtectionDomain().getCodeSource()
                .getLocation();
    }

    /**
     * Return a String array with unique window IDs currently open by this
     * Application. The array may have zero length. The order of the array is
     * unspecified and shall not convey any information.
     *
     * @return an array with unique window IDs
     */
    public static final <W extends ApplicationFrame> String[] getWindowIDs() {
        Application<?> application = getApplication();
        // Without an application the result is an empty array, never null.
        int count = (application != null) ? application.windows.size() : 0;
        String[] ids = new String[count];

        if (count > 0) {
            int i = 0;
            for (ApplicationFrame window : application.windows) {
                // Each id is returned in its string form, not as a WindowID.
                ids[i++] = window.getId().toString();
            }
        }

        return ids;
    }

    /**
     * Show an information message.
     *
     * @param id
     *            the target window id or null
     * @param interaction
     *            the required interaction level
     * @param title
     *            the message title
     * @param text
     *            the message or formatting object
     * @param args
     *            the message formatting arguments
     */
    public static final Message.Return info(final WindowID id,
            final Message.Interaction interaction, final String title,
            final String text, final Object... args) {
        return route(id,
                new Message(Message.Level.INFO, interaction, title, text, args));
    }

    /**
     * Show an information message.
     *
     * @param id
     *            the target window id or null
     * @param title
     *            the message title
     * @param text
     *            the message or formatting object
     * @param args
     *            the message formatting arguments
     */
    public static final Message.Return info(final WindowID id,
            final String title, final String text, final Object... args) {
        return info(id, Message.Interaction.MESSAGE, title, text, args);
    }

    /**
     * Forward a message.
     *
     * @param id
     *            the target window id or null
     * @param message
     *            the message
     */
    public static final Message.Return message(final WindowID id,
            final Message message) {
        return route(id, message);
    }

    /**
     * Routes a message to the specified window id in the application. Debug
     * messages are only routed in verbose mode.
     *
     * @param id
     *            the id reference
     * @param message
     *            the message directed to the application id
     */
    private static final Message.Return route(final WindowID id,
            final Message message) {
        Message.Return result = null;
        // Non-debug messages always pass; debug messages pass only when the verbose preference is
        // set. A filtered message is neither shown nor logged, and the result stays null.
        if (!message.level.equals(Message.Level.DEBUG)
                || PreferenceManager.verbose.get()) {
            final MessageRouter application = getApplication();
            if (application == null) {
                // Before an application is set, messages go straight to the console messenger and
                // are kept in no log.
                result = messenger.show(message);
            } else {
                // With an application present, the message is also pushed onto that instance's
                // message log.
                result = application.routeMessage(id, message);
            }
        }
        return result;
    }

    /**
     * Set the stored application reference for external queries.
     *
     * @param application
     *            the new application reference
     */
    protected static final <W extends ApplicationFrame> void setApplication(
            Application<?> application) {
        // Replaces the single global reference that every static helper in this class routes
        // through.
        Application.application = application;
    }

    /**
     * Show a warning.
     *
     * @param text
     *            the message or formatting object
     * @param args
     *            the message formatting arguments
     */
    public static final Message.Return warning(final String text,
            final Object... args) {
        // Binds to the overload with an interaction parameter, so interaction is MESSAGE and title
        // is null.
        return warning(null, Message.Interaction.MESSAGE, null, text, args);
    }

    /**
     * Show a warning.
     *
     * @param id
     *            the target window id or null
     * @param interaction
     *            the required interaction level
     * @param title
     *            the message title
     * @param text
     *            the message or formatting object
     * @param args
     *            the message formatting arguments
     */
    public static final Message.Return warning(final WindowID id,
            final Message.Interaction interaction, final String title,
            final String text, final Object... args) {
        return route(id, new Message(Message.Level.WARNING, interaction, title,
                text, args));
    }

    /**
     * Show a warning.
     *
     * @param id
     *            the target window id or null
     * @param title
     *            the message title
     * @param text
     *            the message or formatting object
     * @param args
     *            the message formatting arguments
     */
    public static final Message.Return warning(final WindowID id,
            final String title, final String text, final Object... args) {
        return warning(id, Message.Interaction.MESSAGE, title, text, args);
    }

    /**
     * A set of open windows.
     */
    protected final List<W> windows = new ArrayList<W>();

    /**
     * The message log.
     */
    protected final Stack<Message> messages = new Stack<Message>();

    /**
     * Add a new window to the window register. If a window with the same id or
     * the same instance is already included in the register nothing happens.
     *
     * @param window
     *            the window
     */
    protected void addWindow(final W window) {
        // Rejects a second window with an equal id as well as the same instance added twice, so
        // lookups by id never face duplicates. The id is non-null because ApplicationFrame's
        // constructor requires it.
        if ((getWindow(window.getId()) == null) && !windows.contains(window)) {
            windows.add(window);
        }
    }

    /**
     * The method called when an application is closing.
     */
    protected abstract void atSystemExit();

    /**
     * Enhance this method of Application in order implement
     * application-specific operations performed when a window of this
     * instance is closing.
     *
     * @param window
     *            the window invoking this method
     */
    protected abstract void atWindowClosing(ApplicationFrame window);

    /**
     * Clear all messages.
     */
    @Override
    public final void clearMessages() {
        messages.clear();
    }

    /**
     * Close the instance by closing any open windows. Once no windows remain
     * the application exits if the preferences say so.
     */
    public final void closeAll() {
        // Close windows until none remain
        while (hasWindows()) {
            // Always takes the first entry, because the private closeWindow removes it and that is
            // what ends the loop. The private overload is used so closing here does not call
            // closeAll again.
            closeWindow(windows.get(0));
        }

        // Clear all messages
        clearMessages();
        // Plugin messages are cleared along with this instance's own log.
        PluginManager.clearAllPluginMessages();

        // Application-specific tasks
        atSystemExit();

        System.gc();

        // Exit if options indicate to do so
        if (PreferenceManager.killOnExit.get()) {
            // Logged before exiting because System.exit does not return; it is shown only in
            // verbose mode.
            debug("System Exit", "");
            // When killOnExit is false the JVM keeps running with no windows, and the static
            // application reference still points here.
            System.exit(0);
        }
    }

    /**
     * Close a window and release its associated resources.
     *
     * @param window
     *            the window to close
     */
    private final void closeWindow(ApplicationFrame window) {
        if (window != null) {
            // Order matters. The frame is hidden first. Its own hook and then the application hook
            // run while it is still registered and not yet disposed, so both can still look it up
            // and use its components. Removal and dispose come last.
            window.setVisible(false);
            window.atClosing();
            atWindowClosing(window);
            windows.remove(window);
            window.dispose();
        }
    }

    /**
     * Close a window associated with the id if this instance contains it and
     * all its associated resources. If this is the last window of this
     * application close this instance as well.
     *
     * @param id
     *            the window id to close
     */
    public final void closeWindow(WindowID id) {
        // Close the window and remove it from the window list
        closeWindow(getWindow(id));

        // Closing the last window closes the whole application. A null id fails on id.toString()
        // in getWindow. An unknown id closes nothing but still ends the application when no
        // windows are open.
        if (!hasWindows()) {
            closeAll();
        }
    }

    /**
     * Gets the messenger of the window with the given id.
     *
     * @param winID
     *            the window id
     * @return the window messenger or null if no such window exists
     */
    public final Messenger getMessenger(WindowID winID) {
        ApplicationFrame window = getWindow(winID);
        // Returns null both when no window has this id and when the window was built with a null
        // messenger; routeMessage falls back to the console in either case.
        return (window != null) ? window.getMessenger() : null;
    }

    /**
     * Gets the number of windows currently registered by this instance.
     *
     * @return the number of windows currently registered by this instance
     */
    public final int getNumberWindows() {
        return windows.size();
    }

    /**
     * Gets the window associated with this id or null if the id isn't
     * included.
     *
     * @param id
     *            the window id
     * @return the window associated with this id or null
     */
    public final W getWindow(final String id) {
        ApplicationFrame result = null;
        for (ApplicationFrame window : windows) {
            // There is no early exit, so if several windows matched the last one would win;
            // addWindow keeps ids unique.
            if (window.getId().equals(id)) {
                result = window;
            }
        }
        @SuppressWarnings("unchecked")
        W window = (W) result;
        return window;
    }

    /**
     * Gets the window associated with this id or null if the id isn't
     * included.
     *
     * @param id
     *            the window id
     * @return the window associated with this id or null
     */
    public final W getWindow(WindowID id) {
        // A null id throws NullPointerException here.
        return getWindow(id.toString());
    }

    /**
     * Gets a copy of the application windows in a thread safe manner.
     *
     * @return a copy of the application windows
     */
    public final Iterable<W> getWindows() {
        List<W> list = null;
        // Returns a snapshot, so callers can close windows while iterating the result without a
        // ConcurrentModificationException.
        synchronized (windows) {
            list = new ArrayList<W>(windows.size());
            for (W window : windows) {
                list.add(window);
            }
        }
        return list;
    }

    /**
     * Return true if the instance register contains the id argument, otherwise
     * false.
     *
     * @param id
     *            the window id reference
     * @return true if the instance register contains the id argument, otherwise
     *         false
     */
    public final boolean hasID(WindowID id) {
        boolean result = false;
        for (ApplicationFrame window : windows) {
            // The || stops calling equals after the first match, though the loop still visits
            // every window. An empty register gives false.
            result = result || window.getId().equals(id);
        }
        return result;
    }

    /**
     * Return <code>true</code> if there is any message.
     */
    @Override
    public final boolean hasMessages() {
        return !messages.isEmpty();
    }

    /**
     * Level specific queries are not supported.
     *
     * @param level
     *            the message level to search for
     * @return always false
     */
    @Override
    public final boolean hasMessages(Message.Level level) {
        return false;
    }

    /**
     * Gets true if one or more windows are associated with this instance,
     * otherwise false.
     *
     * @return true if one or more windows are associated with this instance,
     *         otherwise false.
     */
    public final boolean hasWindows() {
        return !windows.isEmpty();
    }

    /**
     * Last message queries are not supported; always returns null.
     */
    @Override
    public final Message lastMessage() {
        return null;
    }

    /**
     * Open a new window with default settings.
     */
    public final W openWindow() {
        // Opens with no source frame, no id and no title; the text varargs array is empty.
        return openWindow(null, null, null);
    }

    /**
     * Open a new window copying data from another window.
     *
     * @param other
     *            the window from which to copy data.
     */
    public final W openWindow(W other) {
        return openWindow(other, null, null);
    }

    /**
     * Opens a new window.
     *
     * @param frame
     *            the instance to copy data from or null to get defaults
     * @param winID
     *            a new window id to differentiate from this
     * @param title
     *            an optional title or null for a default title
     * @param text
     *            plain text or resource reference(s)
     */
    public abstract W openWindow(W frame, WindowID winID, String title,
            String... text);

    /**
     * Return an iterator over all messages filtered by their levels.
     */
    @Override
    public final Iterable<Message> pullMessages(Message.Level... level) {
        // Stack iterates from the bottom, so results come oldest first. No levels gives an empty
        // list, and a level named twice adds each matching message twice. The log itself is left
        // unchanged.
        List<Message> result = new LinkedList<Message>();
        for (Message message : messages) {
            for (Message.Level found : level) {
                if (message.level.equals(found)) {
                    result.add(message);
                }
            }
        }
        return result;
    }

    /**
     * Routes and returns a response (if any) to a message.
     *
     * @param id
     *            the window id of a specific application or null
     * @param message
     *            the message
     */
    @Override
    public final Message.Return routeMessage(final WindowID id,
            final Message message) {
        // Store and forward message
        messages.push(message);
        // The message is already logged at this point, whatever happens when it is shown. The log
        // keeps every routed message until clearMessages or closeAll.
        Messenger messenger;
        try {
            // The lookup uses the static current application, not this instance. A null id means
            // the console, and any exception during the lookup also falls back to the console.
            messenger = (id == null) ? Application.messenger : application
                    .getMessenger(id);
            // A window without a messenger of its own also falls back to the console.
            messenger = (messenger == null) ? Application.messenger : messenger;
        } catch (final Exception e) {
            messenger = Application.messenger;
        }
        // show is called outside the try, so exceptions raised while showing reach the caller.
        return messenger.show(message);
    }
}
