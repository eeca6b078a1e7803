/*
 * A plugin list that is also a persistable Option and calls sendEvent after each change. The
 * plugins live in a synchronized list, while autoLoad holds the names of plugins whose
 * shouldAutoLoad is true. save writes only the names of non-static auto-loading plugins as one
 * comma-separated string, and restore reads that string back into autoLoad without touching the
 * plugin list.
 */
package se.melsanor.stratigraph.core.conf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import se.melsanor.stratigraph.core.plugin.PluginSignature;

/**
 * Represents a persistent list of plugins.
 */
public final class PluginOption<T extends PluginSignature<?>> extends
		Option<Collection<T>> implements Iterable<T>, Collection<T> {

	private static final long serialVersionUID = 3257283617473508917L;

	/**
	 * add only ever grows this set and remove never shrinks it, so a removed plugin's name stays
	 * until restore clears the set.
	 */
	private Set<String> autoLoad;

	public PluginOption() {
		super( Collections.synchronizedList( new ArrayList<T>(5)));
		autoLoad = Collections.synchronizedSet( new TreeSet<String>());
	}

	public PluginOption(String key) {
		super( key, Collections.synchronizedList( new ArrayList<T>(5)));
		autoLoad = Collections.synchronizedSet( new TreeSet<String>());
	}
	
	/**
	 * The name is recorded for auto-loading before the plugin is appended; an event is sent only
	 * if the list reports a change.
	 */
	public boolean add(T t) {
		if (t.shouldAutoLoad() && !autoLoad.contains(t.getName())) {
			autoLoad.add(t.getName());
		}
		boolean eventChanged = value.add( t );
		if ( eventChanged ) sendEvent(); 
		return eventChanged;
	}

	/**
	 * Replaces the contents instead of appending. With an empty c the list is cleared, and an
	 * event is sent if it held plugins.
	 */
	public boolean addAll(Collection<? extends T> c) {
		boolean eventChanged = !value.isEmpty();
		value.clear();
		eventChanged = value.addAll( c ) || eventChanged;
		if ( eventChanged ) sendEvent();
		return eventChanged;
	}

	/**
	 * Delegates to removeAll(), which sends an event only if the list held plugins.
	 */
	public void clear() {
		removeAll();
	}

	public boolean contains(Object o) {
		return value.contains(o);
	}

	public boolean containsAll(Collection<?> c) {
		return value.containsAll(c);
	}

	public boolean isEmpty() {
		return value.isEmpty();
	}

	public Iterator<T> iterator() {
		return value.iterator();
	}

	@SuppressWarnings("unchecked")
	public boolean remove(Object o) {
		boolean eventChanged = value.remove( (T) o );
		if ( eventChanged ) sendEvent(); 
		return eventChanged;
	}
	
	/**
	 * Typed overload that routes to remove(Object) and discards whether anything was removed.
	 */
	public void remove(T o) {
		remove( (Object) o );
	}	
	
	public void removeAll() {
		boolean eventChanged = !isEmpty();
		value.clear();
		if ( eventChanged ) sendEvent(); 
	}

	public boolean removeAll(Collection<?> c) {
		boolean eventChanged = value.removeAll(c);
		if ( eventChanged ) sendEvent(); 
		return eventChanged;
	}


	/**
	 * The argument is ignored, and only autoLoad is rebuilt. The split accepts a comma followed by
	 * any whitespace, so "A, B" yields A and B; trim also strips the outer spaces of the first and
	 * last names.
	 */
	protected void restore(Collection<T> t) {
		String restore = restoreString( key, "");
		autoLoad.clear();
		for (String l : restore.split(",\\s*")) {
			autoLoad.add( l.trim() );	
		}
	}
	
	public boolean retainAll(Collection<?> c) {
		boolean eventChanged = value.retainAll(c);
		if ( eventChanged ) sendEvent(); 
		return eventChanged;
	}

	/**
	 * Example: plugins A (auto-load), B (static), C (auto-load) and D (no auto-load) are stored as
	 * "A,C". The first flag keeps a separator off the front.
	 */
	protected void save(Collection<T> objects) {
		StringBuffer b = new StringBuffer();
		boolean first = true;
		for (PluginSignature<?> p : objects) {
			if (p.isStatic()) continue;
			if ( p.shouldAutoLoad() ) {
				if (first) first = false;
				else b.append( ',' );
				b.append( p.getName() );
			}
		}
		saveString( key, b.toString() );
	}
	
	/**
	 * Unlike addAll, this method always persists the new contents and always sends an event, even
	 * when nothing changed.
	 */
	public void set(Collection<T> map) {
		value.clear();
		value.addAll( map );
		save( map );
		sendEvent();
	}

	public int size() {
		return value.size();
	}

	public Object[] toArray() {
		return value.toArray();
	}

	public <E> E[] toArray(E[] a) {
		return value.toArray( a );
	}
	
	/**
	 * Iterating a synchronized list requires holding its lock, hence the block. Every plugin's
	 * name is joined here, including static and non-auto-loading plugins that save leaves out.
	 */
	public String toString() {
		StringBuffer b = new StringBuffer();
		boolean first = true;
		synchronized (value) {
			for (PluginSignature<?> p : value) {
				if ( first ) {
					first = false;
				} else b.append( ',' );
				b.append( p.getName() );
			}
		}
		return b.toString();
	}
	
}
