package se.melsanor.stratigraph.core.conf;

import java.util.HashMap;

/**
 * Represents a hash-option.
 * 
 */
public final class HashOption<T> extends Option<HashMap<String, T>> {
	private static final long serialVersionUID = 4051045267916470071L;

	private boolean fixedKeys;

	/**
	 * Creates a hash option.
	 */
	public HashOption() {
		// Uses the keyless constructor, so restore is never called and save() skips this option.
		// The hash lives only in memory.
		super(new HashMap<String, T>());
		fixedKeys = false;
	}

	/**
	 * Unsupported.
	 * 
	 * @throws UnsupportedOperationException
	 *             always
	 */
	@Override
	public HashMap<String, T> get() {
		throw new UnsupportedOperationException("use value(String key)");
	}

	/**
	 * Determines if this hash has fixed keys.
	 * 
	 * @see #setFixedKeys()
	 * @return true if there are fixed keys
	 */
	public boolean hasFixedKeys() {
		return fixedKeys;
	}

	/**
	 * Unsupported.
	 * 
	 * @throws UnsupportedOperationException
	 */
	@Override
	protected void restore(HashMap<String, T> value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Unsupported.
	 * 
	 * @throws UnsupportedOperationException
	 */
	@Override
	protected void save(HashMap<String, T> value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Unsupported.
	 * 
	 * @throws UnsupportedOperationException
	 */
	@Override
	public void set(HashMap<String, T> value) {
		throw new UnsupportedOperationException("use set(String key, T value)");
	}

	/**
	 * Sets a value in the hash for the given key. If the keys are fixed, the
	 * key must already exist in the hash.
	 * 
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public void set(String key, T value) {
		// With fixed keys, only keys already present may be updated.
		if (fixedKeys && !this.value.containsKey(key)) {
			throw new IllegalArgumentException("No such key");
		}
		// Listeners are notified only when an existing non-null value is replaced by a different
		// one. A first insertion sends no event, and nothing is saved.
		T old = this.value.put(key, value);
		if (old != null && !old.equals(value)) {
			sendEvent();
		}
	}

	/**
	 * Denies adding new keys to this hash option. Only the values may be
	 * changed.
	 */
	public void setFixedKeys() {
		// One-way: nothing in this class clears the flag again.
		fixedKeys = true;
	}

	/**
	 * Retrieves the value of the hash option at a given key.
	 * 
	 * @param key
	 *            key
	 * @return value
	 * @throws IllegalArgumentException
	 *             if the given key is not a valid key
	 * @throws NullPointerException
	 *             if no value has yet been set for the given key
	 */
	public T value(String key) {
		// A null result is split into two cases: the key is absent, or the key is mapped to null.
		T t = value.get(key);
		if (t == null) {
			if (!value.containsKey(key))
				throw new IllegalArgumentException("No such key");
			throw new NullPointerException("No value set for this key");
		}
		return t;
	}
}
