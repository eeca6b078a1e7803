/*
 * Lets a class receive graph display events, from graph resets and level, node and edge changes to
 * focus and zoom, while writing code only for the ones it cares about. Each callback here does
 * nothing, so an override need not call super.
 */
package se.melsanor.stratigraph.core.graph;

import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.util.Map;

import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.datatype.ZoomActions;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFLevel;
import se.melsanor.stratigraph.core.graph.cf.CFNode;

/**
 * Empty implementation of GraphDisplayListener; subclasses override
 * only the display events they need.
 */
public abstract class GraphDisplayAdapter implements GraphDisplayListener {
	
	@Override
	public void graphNew() {
		
	}
	
	@Override
	public void graphLevels(CollectionAction action, Map<CFLevel, CFLevel> levels) {
		
	}

	@Override
	public void graphLevelsMoved(Map<CFLevel, Float> levels) {
		
	}

	@Override
	public void graphNodes(CollectionAction action, Map<CFNode, CFNode> nodes) {
		
	}
	
	/**
	 * A node move reports one Float coordinate, while level moves map each level to a Float.
	 */
	@Override
	public void graphNodeMoved(CFNode node, Float x) {
		
	}

	@Override
	public void graphEdges(CollectionAction action, Iterable<CFEdge> edges) {
		
	}

	@Override
	public void graphResized(final Dimension2D bounds, final Point2D offset) {
		
	}
	
	/**
	 * State changes arrive batched as one map from each CFItem to its VisualState.
	 */
	@Override
	public void graphStateChanged(final Map<CFItem, VisualState> items) {
		
	}

	@Override
	public void graphNodeActivated(CFNode node, CFItem trigger) {
		
	}

	@Override
	public void graphEdgeActivated(CFEdge edge, CFItem trigger) {
		
	}

	@Override
	public void graphCleared() {
		
	}
	
	@Override
	public void graphUpdated() {
		
	}
	
	@Override
	public void graphDesignerChanged() {
		
	}
	
	@Override
	public void graphSetFocusPoint(Point2D focus) {
		
	}
	
	@Override
	public void graphSetFocusStart() {
		
	}
	
	@Override
	public void graphSetFocusActive() {
		
	}

	@Override
	public void graphZoom(ZoomActions action) {
		
	}
}
