/*
 * Resolves a filter class by name through ResourceFetcher, then describes it and builds instances
 * of it by reflection. The constructor fixes the class. Label, description and filter type fall
 * back to the static methods getDefaultLabel, getDefaultDescription and getFilterType on that
 * class when they are not configured. newInstance calls one of two constructors, depending on
 * whether a visual filter state was parsed. Failures become Message objects pushed on one shared
 * stack instead of exceptions, so callers check hasMessages, lastMessage or pullMessages after
 * each step; newInstance also forwards its errors to a window messenger or to the console.
 */
package se.melsanor.stratigraph.core.sgx.filter;

import java.util.Stack;

import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.filter.Filter;
import se.melsanor.stratigraph.core.filter.FilterSignature;
import se.melsanor.stratigraph.core.gui.MainFrame;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.ApplicationFrame;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.Messenger;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.SGResourceNotFoundException;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Implementation of {@link FilterSignature} for the core class files (with
 * packages).
 */
public final class SGXFilterSignature implements FilterSignature {

	private final String className;
	/**
	 * Stays null when no lookup succeeds; later reflective calls on it then fail inside their try
	 * blocks and show up only as messages.
	 */
	private Class<Filter> cls;

	/**
	 * Every message from loading, reflection and routing is pushed here; pullMessages hands out
	 * this same stack, so a caller that clears or pops it changes this signature's state.
	 */
	private final Stack<Message> messages = new Stack<Message>();

	/**
	 * An empty label or description means the filter class's static default is used; the
	 * five-argument constructor overwrites them only with non-null values.
	 */
	private String label = "";
	private String description = "";
	private VisualFilterState state = null;

	/**
	 * Create a filter signature for the filter class signified by
	 * {@code className}. If only the class name is given and not a
	 * fully-qualified name, it is first looked up in the package
	 * <code>se.melsanor.stratigraph.filter.&lt;major&gt;</code> and then in the
	 * builtin package <code>se.melsanor.stratigraph.filter.builtin</code>.
	 * 
	 * @param className
	 *            Class name (including stratigraph package name) or only class
	 *            name
	 * @param major
	 *            The major group (grouping in category)
	 */
	@SuppressWarnings("unchecked")
	public SGXFilterSignature(String className, String major) {

		// No dot means a bare name: Smooth with major basic is tried as
		// se.melsanor.stratigraph.filter.basic.Smooth, then as
		// se.melsanor.stratigraph.filter.builtin.Smooth.
		if (className.lastIndexOf('.', className.length()) == -1) {
			String fullClassName = "se.melsanor.stratigraph.filter." + major + "."
					+ className;
			try {
				cls = (Class<Filter>) ResourceFetcher.getClass(fullClassName);
			} catch (SGResourceNotFoundException e) {
				// Otherwise it may be a builtin
				fullClassName = "se.melsanor.stratigraph.filter.builtin."
						+ className;
				try {
					cls = (Class<Filter>) ResourceFetcher.getClass(fullClassName);
				} catch (SGResourceNotFoundException e1) {
					// When the fetcher wrapped an underlying cause, that cause is reported in
					// place of the exception's own message.
					if (e1.getCause() == null) {
						addMessage(new Message(Message.Level.ERROR,
								"Error instantiating filter",
								"Could not load the filter of class "
										+ fullClassName + ": " + e1.getMessage()));
					} else {
						addMessage(new Message(Message.Level.ERROR,
								"Error instantiating filter",
								"Could not load the filter of class "
										+ fullClassName + ": "
										+ e1.getCause()));
					}
					fullClassName = "";
				}
			}
			// Records whichever candidate name was last assigned, so getFullClassName and
			// getClassName report the package that was tried.
			this.className = fullClassName;
		} else {
			this.className = className;
			// A qualified name is looked up once with no fallback package; on failure cls stays
			// null and only an ERROR message records it.
			try {
				cls = (Class<Filter>) ResourceFetcher.getClass(className);
			} catch (SGResourceNotFoundException e) {
				addMessage(new Message(Message.Level.ERROR,
						"Error instantiating filter",
						"Could not load the filter of class "
								+ className + ": " + e.getMessage()));
			}
		}
	}

	public SGXFilterSignature(String className, String major, String label,
			String description, String vfStateConf) {
		this(className, major);

		if (label != null) {
			this.label = label;
		}

		if (description != null) {
			this.description = description;
		}

		// An empty configuration string is treated like null, leaving state null so newInstance
		// uses the three-argument constructor.
		if (vfStateConf != null && !vfStateConf.isEmpty()) {
			state = VisualFilterState.parse(vfStateConf);
		}
	}

	@Override
	public Class<Filter> getFilterClass() {
		return this.cls;
	}

	public String getLabel() {
		if (label.isEmpty()) {
			String l = "";
			try {
				// invoke(null) requires a static method; any failure, including a null cls, yields
				// an empty label plus a WARNING message rather than an exception.
				l = (String) cls.getMethod("getDefaultLabel").invoke(null);
			} catch (Exception e) {
				addMessage(new Message(Message.Level.WARNING,
						"Error reading filter",
						"Could not get the default label for the filter "
								+ className + ": " + e.getMessage()));
			}
			return l;
		} else {
			return label;
		}
	}

	public String getDescription() {
		if (description.isEmpty()) {
			String d = "";
			try {
				// Same fallback as getLabel, using the static getDefaultDescription.
				d = (String) cls.getMethod("getDefaultDescription").invoke(null);
			} catch (Exception e) {
				addMessage(new Message(Message.Level.WARNING,
						"Error reading filter",
						"Could not get the default description for the filter "
								+ className + ": " + e.getMessage()));
			}
			return d;
		} else {
			return this.description;
		}
	}

	protected Class<?> getSignatureClass() {
		return FilterSignature.class;
	}

	@Override
	public String getClassName() {
		// Get start index of class name (excluding package)
		int b1 = className.lastIndexOf('.', className.length());
		return className.substring(b1 + 1);
	}

	@Override
	public String getFullClassName() {
		return className;
	}

	@Override
	public Filter.FilterType getFilterType() {
		Filter.FilterType f = null;
		try {
			// Returns null and records a WARNING when the static getFilterType call fails or cls
			// is null.
			f = (Filter.FilterType) cls.getMethod("getFilterType").invoke(null);
		} catch (Exception e) {
			addMessage(new Message(Message.Level.WARNING, "Error reading filter",
					"Could not get the filter type for " + className + ": "
							+ e.getMessage()));
		}
		return f;
	}

	/**
	 * Get the visual filter state for this filter, if any.
	 * 
	 * @return Visual filter state if set, {@code null} otherwise
	 */
	public VisualFilterState getVisualFilterState() {
		return state;
	}

	@Override
	public Filter newInstance(WindowID windowID, short id) {
		Filter f = null;
		try {
			// The constructor shape follows the configuration: (short id, label, description),
			// plus a VisualFilterState when one was parsed; label and description go through the
			// getters so class defaults apply.
			if (this.state == null) {
				f = cls.getConstructor(short.class, String.class, String.class).newInstance(id, getLabel(), getDescription());
			} else {
				f = cls.getConstructor(short.class, String.class, String.class, VisualFilterState.class).newInstance(id, getLabel(), getDescription(), getVisualFilterState());
			}
		} catch (java.lang.NoClassDefFoundError e) {
			// NoClassDefFoundError is an Error, not an Exception, so it needs its own catch; every
			// failure path leaves f null for the caller to check.
			Message m = new Message(Message.Level.ERROR, Message.Interaction.CONFIRM, "Filter Failure",
					"Fatal error. Maybe depending class/package is not found.");
			m.setThrowable(e);
			this.routeMessage(windowID, m);
		} catch (NoSuchMethodException nmE) {
			Message m = new Message(Message.Level.ERROR, Message.Interaction.CONFIRM,
					"Filter Failure",
					"Could not find an appropriate constructor in "
							+ cls.toString());
			m.setThrowable(nmE);
			this.routeMessage(windowID, m);
		} catch (Exception e) {
			Message m = new Message(Message.Level.ERROR, Message.Interaction.CONFIRM,
					"Filter Failure",
					"An exception caught while instantiating the filter "
							+ String.valueOf(cls) + ": " + e.getMessage());
			m.setThrowable(e);
			this.routeMessage(windowID, m);
		}
		return f;
	}
	
	
	@Override
	public void clearMessages() {
		messages.clear();
	}

	@Override
	public boolean hasMessages() {
		return !this.messages.isEmpty();
	}

	@Override
	public boolean hasMessages(Message.Level level) {
		boolean has = false;
		for (Message m : messages) {
			// Keeps scanning after a match; the result is true when any stored message has the
			// level.
			has = has || m.level.equals(level);
		}
		return has;
	}

	@Override
	public Stack<Message> pullMessages() {
		return this.messages;
	}

	private void addMessage(Message m) {
		messages.push(m);
	}

	@Override
	public Message lastMessage() {
		// Stack.peek throws EmptyStackException when nothing has been recorded, so check
		// hasMessages first.
		return messages.peek();
	}

	@Override
	public Iterable<Message> pullMessages(Message.Level... messages) {
		return null;
	}

	

	/**
	 * Route a message. The message is shown through the messenger of the
	 * window referenced by <code>windowID</code> if that window is available,
	 * and output to the console otherwise.
	 * 
	 * @param windowID
	 *            The window id reference
	 * @param message
	 *            The message
	 * @return Return value (default: {@code Return.OK})
	 */
	@Override
	public Message.Return routeMessage(WindowID windowID, Message message) {
		// The message is stored before display, so it stays available on the stack whichever path
		// shows it.
		this.messages.push(message);
		if (windowID == null) {
			Application.warning(message.toString());
			return Message.Return.OK;
		}
		
		// A window id that maps to no window falls back to the console, the same as a null id.
		ApplicationFrame app = Application.getApplication()
				.getWindow(windowID);
		if (app != null) {
			// The window's messenger is cast to MainFrame.SGMessenger, and the message is shown on
			// it directly.
			Messenger messenger = ((MainFrame.SGMessenger) app.getMessenger());

			if (messenger != null) {
				messenger.show(message);
			}
		} else {
			Application.warning(message.toString());
		}
		return Message.Return.OK;
	}

}
