package se.melsanor.stratigraph.core.conf;

import java.io.File;
import java.text.ParseException;

/**
 * Represents a file option
 * 
 */
public final class FileOption extends Option<File> {
	private static final long serialVersionUID = 3544672862867764020L;

	/**
	 * Creates a non-static file option with default value {@code value}
	 * 
	 * @param value
	 *            default value
	 */
	public FileOption(File value) {
		super(value);
	}

	/**
	 * Creates a non-static file option with default value {@code file}
	 * 
	 * @param file
	 *            default file name
	 */
	public FileOption(String file) {
		this(new File(file));
	}

	/**
	 * Creates a file option with key {@code key}, default value {@code value}
	 * 
	 * @param key
	 *            identifier
	 * @param value
	 *            default value
	 */
	public FileOption(String key, File value) {
		super(key, value);
	}

	/**
	 * Creates a file option with key {@code key}, default value {@code file}
	 * 
	 * @param key
	 *            identifier
	 * @param file
	 *            default file name
	 */
	public FileOption(String key, String file) {
		super(key, new File(file));
	}

	/**
	 * The text is trimmed before use, so surrounding whitespace does not become part of the path.
	 */
	private File decode(String s) throws ParseException {
		try {
			return new File(s.trim());
		} catch (Exception e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}

	/**
	 * Stores the absolute path, so a relative file is resolved against the working directory at
	 * save time.
	 */
	private String encode(File f) throws ParseException {
		try {
			return f.getAbsolutePath();
		} catch (Exception e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}

	@Override
	protected void restore(File defaultValue) {
		try {
			// The URI helpers skip case conversion, so paths keep their case.
			String sval = Option.restoreURI(key, "");
			value = decode(sval);
		} catch (Exception e) {
			value = defaultValue;
		}
	}

	@Override
	protected void save(File value) {
		// An encode failure is dropped and nothing is written.
		try {
			Option.saveURI(key, encode(get()));
		} catch (ParseException e) {
		}
	}

	/**
	 * Unlike Option.set, this neither saves nor goes through isNew. The current value must be
	 * non-null for the comparison.
	 */
	@Override
	public void set(File newValue) {
		if (!value.equals(newValue)) {
			value = newValue;
			sendEvent();
		}
	}

	/**
	 * Sets the file option with file {@code file}.
	 * 
	 * @param file
	 *            new file name
	 */
	public void set(String file) {
		set(new File(file));
	}

	@Override
	public String toString() {
		return value.getAbsolutePath();
	}
}
