package se.melsanor.stratigraph.core.graph;

/**
 * Represent different commands for display events, such as node activated event etc.
 * 
 */
enum DisplayCommand {

	/**
	 * Constants carry no data, so only names and declaration order distinguish them.
	 */
	DESIGNER_CHANGED,
	EDGE,
	EDGE_ACTIVATED,
	GRAPH,
	GRAPH_RESIZED,
	LEVEL,
	LEVEL_RESIZED,
	NODE,
	NODE_ACTIVATED,
	NODE_MOVED,
	STATE_CHANGED,
	GRAPH_FOCUS,
	GRAPH_FOCUS_ACTIVE,
	GRAPH_FOCUS_START,
	GRAPH_ZOOM;
}
