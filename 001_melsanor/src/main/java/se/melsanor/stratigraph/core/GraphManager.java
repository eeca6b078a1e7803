package se.melsanor.stratigraph.core;

import java.util.HashMap;
import java.util.Map;

import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Tracks WindowID instances to their associated Graphs.
 * 
 */
public final class GraphManager {

	/**
	 * One map is shared by every window. HashMap is not synchronized, so callers on several
	 * threads must coordinate access themselves.
	 */
	private static Map<WindowID, Graph> map = new HashMap<WindowID, Graph>();

	/**
	 * Associates the supplied graph with the supplied ID.
	 * 
	 * @param id
	 *            The ID to use for this document
	 * @param g The graph the ID is associated with
	 */
	public static void addID(WindowID id, Graph g) {
		// Replaces any graph already mapped to this ID. A null graph is stored as given.
		map.put(id, g);
	}

	/**
	 * Return the graph associated with the supplied ID. This method will return
	 * null if there is no mapped graph for the supplied ID.
	 */
	public static Graph local(WindowID id) {
		return map.get(id);
	}

	/**
	 * Removes all IDs.
	 */
	public static void removeAllID() {
		map.clear();
	}

	/**
	 * Removes an ID and its associated {@link Graph}.
	 */
	public static void removeID(WindowID id) {
		map.remove(id);
	}
}
