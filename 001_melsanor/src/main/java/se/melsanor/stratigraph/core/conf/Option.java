package se.melsanor.stratigraph.core.conf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.util.Application;

/**
 * An Option represents a serializable named value, attached to a user
 * preferences node.
 * 
 * <p>
 * Attached preference node:
 * </p>
 * 
 * <pre>
 * {@code /se/melsanor/stratigraph}
 * </pre>
 * 
 * <p>
 * Keys are stored in lower case. String values are stored in lower case and
 * restored in upper case. Options with an empty key are not stored.
 * </p>
 * 
 * <p>
 * {@link OptionListener}s attached to an option are notified when its value
 * changes.
 * </p>
 * 
 */
public abstract class Option<V> implements Serializable, SGXGraphNode<Option<V>> {
	private static final long serialVersionUID = -1575897594514754342L;

	private static final transient String NODE_NAME = "/se/melsanor/stratigraph";
	/**
	 * Null when the preferences node cannot be opened. Every helper below then throws
	 * NullPointerException, which the keyed constructor swallows.
	 */
	private static final transient Preferences _prefs;

	// Initialization
	static {
		Preferences p = null;
		try {
			p = Preferences.userRoot().node(NODE_NAME);
		} catch (Exception e) {
			Application.warning("Could not read preferences");
		}
		_prefs = p;
	}

	/**
	 * Prefix match against the lower-cased key: "recent" also matches "recent_1" or "recent_max".
	 * FileStackOption needs this because no entry is stored under its bare key.
	 */
	public static final boolean keyExists(String key) {
		try {
			for (String k : _prefs.keys()) {
				if (k.startsWith(key.toLowerCase())) {
					return true;
				}
			}
			return false;
		} catch (BackingStoreException e) {
			return false;
		}
	}

	public static final String[] options() {
		try {
			return _prefs.keys();
		} catch (BackingStoreException e) {
			return new String[0];
		}
	}

	/**
	 * The text stored under a key, as the rc-file writes it.
	 * 
	 * @param key
	 *            key
	 * @return stored text or null
	 */
	public static final String getText(String key) {
		return _prefs.get(key.toLowerCase(), null);
	}

	/**
	 * Stores text under a key; options built afterwards restore it.
	 * 
	 * @param key
	 *            key
	 * @param text
	 *            text in the stored form, e.g. "true" or "12"
	 */
	public static final void putText(String key, String text) {
		_prefs.put(key.toLowerCase(), text);
	}

	protected static Boolean restoreBoolean(String key, Boolean def) {
		return _prefs.getBoolean(key.toLowerCase(), def);
	}

	protected static Double restoreDouble(String key, Double def) {
		return _prefs.getDouble(key.toLowerCase(), def);
	}

	protected static Float restoreFloat(String key, Float def) {
		return _prefs.getFloat(key.toLowerCase(), def);
	}

	protected static Integer restoreInteger(String key, Integer def) {
		return _prefs.getInt(key.toLowerCase(), def);
	}

	/**
	 * Retrieves a string from preferences.
	 * 
	 * @param key
	 *            key
	 * @param def
	 *            default
	 * @return string
	 */
	protected static String restoreString(String key, String def) {
		// Upper-cases on the way out while saveString lower-cases on the way in; e.g. "640X480" is
		// stored as "640x480" and read back as "640X480".
		return _prefs.get(key.toLowerCase(), def).toUpperCase();
	}

	/**
	 * Retrieves an URI-string from preferences.
	 * 
	 * @param key
	 *            key
	 * @param def
	 *            default
	 * @return URI
	 */
	protected static String restoreURI(String key, String def) {
		// No case change, for values such as paths whose case matters.
		return _prefs.get(key.toLowerCase(), def);
	}

	protected static void saveBoolean(String key, Boolean value) {
		_prefs.putBoolean(key.toLowerCase(), value.booleanValue());
	}

	protected static void saveDouble(String key, Double value) {
		_prefs.putDouble(key.toLowerCase(), value.doubleValue());
	}

	protected static void saveFloat(String key, Float value) {
		_prefs.putFloat(key.toLowerCase(), value.floatValue());
	}

	protected static void saveInteger(String key, Integer value) {
		_prefs.putInt(key.toLowerCase(), value.intValue());
	}

	protected static void saveString(String key, String value) {
		_prefs.put(key.toLowerCase(), value.toLowerCase());
	}

	protected static void saveURI(String key, String value) {
		_prefs.put(key.toLowerCase(), value.toString());
	}

	protected static void removeKey(String key) {
		_prefs.remove(key.toLowerCase());
	}

	protected final String key;

	protected V value;

	/**
	 * Transient, so listeners are not serialized with the option.
	 */
	private transient Collection<OptionListener> optionqueue = new LinkedList<OptionListener>();

	private Option(String key) {
		this.key = key;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		optionqueue = new LinkedList<OptionListener>();
	}

	/**
	 * restore runs from here, before subclass constructors assign their own fields. Any exception
	 * leaves the given default in place.
	 */
	protected Option(String key, V value) {
		this(key);
		this.value = value;
		try {
			if (keyExists(key)) {
				restore(value);
			}
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Creates a non-serializable option.
	 * 
	 * @param v
	 *            value
	 */
	protected Option(V v) {
		// An empty key makes isStatic false, so nothing is restored or saved.
		this("");
		this.value = v;
	}

	/**
	 * Adds a listener that is notified when this option changes.
	 * 
	 * @param listener
	 *            listener to be attached
	 */
	public final void addOptionListener(OptionListener listener) {
		optionqueue.add(listener);
	}

	/**
	 * Retrieves the value of an option
	 * 
	 * @return option
	 */
	public V get() {
		return value;
	}

	public String getXMLNodeName() {
		return key;
	}

	/**
	 * A null current value always counts as new. Otherwise equals decides, so setting an equal
	 * value does nothing.
	 */
	protected boolean isNew(V value) {
		if (this.value == null) {
			return true;
		} else if (this.value.equals(value)) {
			return false;
		}
		return true;
	}

	/**
	 * Only options with a non-empty key are persisted.
	 */
	private final boolean isStatic() {
		if (key.length() > 0) {
			return true;
		}
		return false;
	}

	public Option<V> parseXMLNode(Element n, SGXGraphReader r)
			throws SGXException {
		return null;
	}

	/**
	 * Removes a listener, preventing further notifications
	 * 
	 * @see #addOptionListener(OptionListener)
	 * @param listener
	 *            listener
	 */
	public final void removeOptionListener(OptionListener listener) {
		optionqueue.remove(listener);
	}

	/**
	 * Restores an option from its preference.
	 * 
	 * @param value
	 *            default value
	 */
	protected abstract void restore(V value);

	/**
	 * Saves an option to its preference node if it has a key.
	 */
	public void save() {
		// Any failure, including a null preferences node, is rethrown as an Error.
		try {
			if (isStatic()) {
				save(value);
			}
		} catch (Throwable t) {
			throw new Error("Could not save option: ", t);
		}
	}

	/**
	 * Saves an option to its preference node.
	 */
	protected abstract void save(V value);

	/**
	 * Sends a generic event to listeners.
	 */
	protected final void sendEvent() {
		// Generic events carry a null old value.
		sendEvent(null);
	}

	/**
	 * An exception thrown by an OptionListener will be ignored
	 */
	protected final void sendEvent(V oldvalue) {
		// No event object is built when there are no listeners.
		OptionEvent event = null;
		if (!optionqueue.isEmpty()) {
			event = new OptionEvent(this, oldvalue);
		}
		for (OptionListener listener : optionqueue) {
			try {
				// A throwing listener is skipped so the remaining listeners are still notified.
				listener.optionChanged(event);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets the option from text in its stored form, as given by -G, -L and the rc-file. Text that
	 * does not read as a value leaves the option unchanged.
	 * 
	 * @param text
	 *            text in the stored form, e.g. "true" or "12"
	 */
	public void setText(String text) {
		V old = value;
		putText(key, text);
		try {
			restore(old);
		} catch (Exception e) {
			value = old;
		}
		V newValue = value;
		value = old;
		// Stores the value again in its own form, in case the text did not read.
		save();
		set(newValue);
	}

	/**
	 * Sets the option and saves it.
	 * 
	 * <p>
	 * Calls {@link Option#save()}, sends {@link OptionEvent}, and sets the
	 * value if {@link #isNew(Object)} is true.
	 * </p>
	 * 
	 * @param newValue
	 *            new value
	 */
	public void set(V newValue) {
		if (isNew(newValue)) {
			// value is assigned before save() because subclass save methods encode get() rather
			// than their argument.
			value = newValue;
			save();
			sendEvent();
		}
	}

	/**
	 * Sets the option and saves it.
	 * 
	 * <p>
	 * Calls {@link Option#save()}, sends {@link OptionEvent}, and sets the
	 * value if {@link #isNew(Object)} is true.
	 * </p>
	 * 
	 * @param newValue
	 *            new value
	 * @param sendOldValue
	 *            whether or not the old value is sent with the event
	 */
	public void set(V newValue, boolean sendOldValue) {
		if (isNew(newValue)) {
			V oldvalue = value;
			value = newValue;
			save();
			if (sendOldValue) {
				sendEvent(oldvalue);
			} else {
				sendEvent();
			}
		}
	}

	@Override
	public String toString() {
		// toXMLNode writes this text, so subclasses that parse XML must read back what toString
		// produces.
		return get().toString();
	}

	/**
	 * Creates an xml element holding the option's value as an attribute.
	 */
	public Element toXMLNode(SGXGraphWriter w) {
		Element m = w.createElement(this);
		m.setAttribute("value", this.toString());
		return m;

	}
}
