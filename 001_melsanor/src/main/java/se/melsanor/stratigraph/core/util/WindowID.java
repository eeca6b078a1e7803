/*
 * Hands out window IDs that are unique among registered instances by recording each name in one
 * shared sorted set. The set and the numeric counter are touched only while holding the set's
 * lock. An ID released through removeID or finalize leaves the set once, as the removed flag
 * guards against a second removal, and its name may then be reused.
 */
package se.melsanor.stratigraph.core.util;

import java.util.TreeSet;

public final class WindowID implements Comparable<WindowID> {

	private static int                                next_id	= 1;

	private static final TreeSet<String> set							= new TreeSet<String>();

	public static boolean exist(final Object id) {
		boolean b = false;
		synchronized (set) {
			if (id instanceof String) {
				b = set.contains(id);
			} else if (id instanceof WindowID) {
				b = set.contains(((WindowID) id).id);
			}
		}
		return b;
	}

	public static String[] getAllIDs() {
		synchronized (set) {
			final String[] array = new String[set.size()];
			return set.toArray(array);
		}
	}

	private final String id;

	private boolean removed;

	public WindowID() {
		this(null);
	}

	public WindowID(String name) {
		synchronized (set) {
			if (name != null) {
				name = name.trim();
			}
			// A null or blank name gets the next counter value not already in the set, so if "1"
			// was registered by name the counter moves on to "2". An explicit name that is already
			// taken is rejected instead.
			if ((name == null) || (name.length() <= 0)) {
				do {
					name = Integer.toString(next_id++);
				} while (set.contains(name));
			} else if (set.contains(name)) {
				throw new IllegalArgumentException("This ID already exists");
			}
			set.add(name);
		}
		id = name;
	}

	@Override
	public int compareTo(WindowID o) {
		return this.id.compareTo(o.id);
	}

	@Override
	public boolean equals(Object o) {
		if (((o instanceof String) && ((String) o).equalsIgnoreCase(id))
				|| ((o instanceof WindowID) && ((WindowID) o).id
						.equalsIgnoreCase(id)))
			return true;
		return false;
	}

	public boolean equals(String id) {
		return id.equalsIgnoreCase(this.id);
	}

	@Override
	protected void finalize() throws Throwable {
		synchronized (set) {
			if ((this.id != null) && !removed) {
				set.remove(this.id);
				removed = true;
			}
		}
	}

	public void removeID() {
		synchronized (set) {
			if ((this.id != null) && !removed) {
				set.remove(this.id);
				removed = true;
			}
		}
	}

	@Override
	public String toString() {
		return id;
	}

}
