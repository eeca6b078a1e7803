package se.melsanor.stratigraph.core.datatype;

/**
 * What happened to an element of a collection: it was added, deleted or
 * updated.
 */
public enum CollectionAction {
	ADD,
	DELETE,
	UPDATE;
}
