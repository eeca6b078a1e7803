/*
 * Package-private kinds of graph commands, from expansion phases to graph elements.
 */
package se.melsanor.stratigraph.core.graph;

enum Command {

	DATACONTAINER,
	EXPANSION_END,
	EXPANSION_START,
	EXPANSION_MONITOR,
	EXPANSION_DIALOG_UPDATE,
	GRAPH,
	NEW_START,
	LEVEL,
	EDGE,
	NODE;
}
