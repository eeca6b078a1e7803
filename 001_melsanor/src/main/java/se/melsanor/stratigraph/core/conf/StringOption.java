package se.melsanor.stratigraph.core.conf;

/**
 * Represents a string option
 * 
 */
public final class StringOption extends Option<String> {
	private static final long serialVersionUID = -6092236157416640313L;

	/**
	 * Creates a non-static option with default value {@code value}.
	 * 
	 * @param value
	 *            default value
	 */
	public StringOption(String value) {
		super(value);
	}

	/**
	 * Creates a string option with identifier {@code key} and default value
	 * {@code value}.
	 * 
	 * @param key
	 *            identifier
	 * @param value
	 *            default value
	 */
	public StringOption(String key, String value) {
		super(key, value);
	}

	@Override
	protected void restore(String defvalue) {
		// Strings are restored in upper case, so callers compare ignoring case.
		value = Option.restoreString(key, defvalue);
	}

	@Override
	protected void save(String value) {
		Option.saveString(key, value);
	}
}
