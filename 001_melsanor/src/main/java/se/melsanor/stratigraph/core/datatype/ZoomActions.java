package se.melsanor.stratigraph.core.datatype;

/**
 * Zoom actions on the graph view: fit the graph to the view, zoom in, zoom
 * out and reset the scale.
 */
public enum ZoomActions {
	ZOOM_FIT,
	ZOOM_IN,
	ZOOM_OUT,
	ZOOM_RESET;
}
