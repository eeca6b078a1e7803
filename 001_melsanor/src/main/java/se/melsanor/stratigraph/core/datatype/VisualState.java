package se.melsanor.stratigraph.core.datatype;

/**
 * The visual state of a graph item. ACTIVE is the active item, PARENT and
 * CHILD are its neighbours, and DELETED items are not drawn.
 */
public enum VisualState {
	NORMAL,
	ACTIVE,
	PARENT,
	CHILD,
	SELECTED,
	DELETED;
}
