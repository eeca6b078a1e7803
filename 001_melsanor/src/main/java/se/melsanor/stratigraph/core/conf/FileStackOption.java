package se.melsanor.stratigraph.core.conf;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Most-recently-used list of files. get and set are unsupported; read it through iterator, size
 * and value(idx). Entries live under key_1 ... key_N, with the limit stored under key_max.
 */
public class FileStackOption extends Option<ArrayList<File>> implements Iterable<File> {
	private static final long serialVersionUID = 3762811601820202802L;

	public static final int EVENT_MASK = 0x1000;

	private int maxSize;

	/**
	 * Creates a non-static file stack option.
	 * 
	 * @param maxSize
	 *            max size
	 */
	public FileStackOption(int maxSize) {
		super(new ArrayList<File>(maxSize));
		this.maxSize = maxSize;
	}

	/**
	 * Creates a file stack option with key {@code key}.
	 * 
	 * @param key
	 *            identifier
	 * @param maxSize
	 *            max size
	 */
	public FileStackOption(String key, int maxSize) {
		super(key, new ArrayList<File>(maxSize));
		this.maxSize = maxSize;
	}

	/**
	 * Removes all files in this {@code FileStackOption}.
	 * 
	 */
	public void clear() {
		value.clear();
		save();
		sendEvent();
	}

	/**
	 * Unsupported.
	 * 
	 * @throws UnsupportedOperationException
	 *             always
	 */
	@Override
	public ArrayList<File> get() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<File> iterator() {
		return value.iterator();
	}

	/**
	 * Pushes a new file onto the stack.
	 * 
	 * @param f
	 *            file
	 */
	public void push(File f) {
		// A file already present moves to the end instead of being duplicated. Index 0 holds the
		// oldest entry, which is the one dropped.
		int idx = value.indexOf(f);
		if (idx >= 0) {
			value.remove(idx);
		} else if (value.size() >= maxSize) {
			value.remove(0);
		}
		value.add(f);
		save();
		sendEvent();
	}

	/**
	 * Pushes a new file onto the stack.
	 * 
	 * @param s
	 *            file
	 */
	public void push(String s) {
		push(new File(s));
	}

	@Override
	protected void restore(ArrayList<File> defaultValue) {
		value.clear();
		// Runs from the Option constructor before this class assigns maxSize, so 0 is the fallback
		// here. The constructor then overwrites the limit with its argument.
		maxSize = Option.restoreInteger(key + "_max", maxSize);
		for (int i = 1; i <= maxSize; i++) {
			if (Option.keyExists(key + "_" + i)) {
				// Entries are saved as file URIs, so URI.create and new File(URI) turn them back
				// into files.
				value.add(new File(URI.create(Option.restoreURI(key + "_" + i, "").trim())));
			}
		}
	}

	@Override
	protected void save(ArrayList<File> value) {
		Option.saveInteger(key + "_max", maxSize);
		// At most maxSize entries are written, list position i-1 going to key_i; e.g. key "recent"
		// uses recent_1, recent_2.
		for (int i = 1; i <= this.value.size() && i <= maxSize; i++) {
			File f = this.value.get(i - 1);
			Option.saveURI(key + "_" + i, f.toURI().toASCIIString());
		}
		// Keys past the list, such as those left by clear, are removed so restore does not bring
		// their files back.
		for (int i = this.value.size() + 1; i <= maxSize; i++) {
			Option.removeKey(key + "_" + i);
		}
	}

	/**
	 * Unsupported.
	 * 
	 * @throws UnsupportedOperationException
	 *             always
	 */
	@Override
	public void set(ArrayList<File> newValue) {
		throw new UnsupportedOperationException();
	}

	public int size() {
		return value.size();
	}

	public File value(int idx) {
		return value.get(idx);
	}
}
