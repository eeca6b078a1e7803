/*
 * Specialises the designer factory for edges, with the designer type fixed to the edge type.
 * EdgeDesigner holds the edge it lays out and leaves bounds, hit testing, command lookup and
 * update to subclasses. It writes itself as an element with no attributes and parses by returning
 * itself unchanged. EdgePainter draws an edge between two points, and its drawHiddenSymbols marks
 * the edge ends with the hidden-path symbol when both the window preference and the paint
 * preference allow it.
 */
package se.melsanor.stratigraph.core.plugin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.graph.cf.CFCommand;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.util.WindowID;

public abstract class EdgeDesignerFactory extends DesignerFactory<CFEdge> {

	protected EdgeDesignerFactory(WindowID winID, DesignerSignature plugin) {
		super(winID, plugin);
	}
	
	@Override
	public final DesignerSignature.DesignerType getDesignerType() {
		return DesignerSignature.DesignerType.EDGE_DESIGNER;
	}
	
	
	public abstract static class EdgeDesigner extends DesignerFactory.Designer
			implements SGXGraphNode<EdgeDesigner> {
		protected final CFEdge edge;
		
		
		protected EdgeDesigner(CFEdge edge) {
			this.edge = edge;
		}
		
		public abstract Rectangle2D getBounds2D();
		
		public abstract CFCommand getCommandAt(Point2D p);
		
		@Override
		public final String getXMLNodeName() {
			return "edge-designer";
		}
		
		public abstract boolean intersects(Rectangle2D r);
		
		public abstract boolean isWithinClickBounds(Point2D p);
		
		@Override
		public EdgeDesigner parseXMLNode(Element node, SGXGraphReader reader)
				throws SGXException {
			return this;
		}
		
		@Override
		public Element toXMLNode(SGXGraphWriter writer) {
			return writer.createElement(this);
		}
		
		public abstract boolean update();
		
	}
	
	
	public abstract static class EdgePainter extends DesignerFactory.Painter {
		
		public EdgePainter(Graphics2D g2d, PaintPreferences prefs) {
			super(g2d, prefs);
		}
		
		public abstract void draw(CFEdge edge, Point2D start, Point2D end);
		
		protected final void drawHiddenSymbols(final PreferenceManager.LocalPreferences localPrefs,
				CFEdge edge, Point2D start, Point2D end) {
			// Both settings must be true; if either is false, nothing is drawn.
			if(!localPrefs.graph.markHiddenPath.get() ||
					!prefs.getBoolean("decorate.HiddenPath")) return;
			
			final Color c = prefs.getColor("color.EdgeDarkGrayed");
			
			if(edge.hasShownDownwardNode()) {
				g2.setColor(c);
				// The angle is negated in the x-only variant, so rotate(-angle) turns the symbol
				// to run from end back toward start. Example: start (0,0) and end (100,0) give
				// angle pi, and the symbol extends from x=100 toward x=0.
				final double angle = Math.atan2(end.getY() - start.getY(),
						start.getX()-end.getX());
				g2.translate(end.getX(), end.getY());
				g2.rotate(-angle);
				g2.draw(EdgeDesigner.hiddenPathSymbol);
				g2.rotate(angle);
				// The rotation and translation are undone in reverse order so that later drawing
				// uses the transform the method started with.
				g2.translate(-end.getX(), -end.getY());
			}
			if(edge.hasShownUpwardNode()) {
				g2.setColor(c);
				// Here the angle is the direction from start to end, so the symbol runs from start
				// along the edge.
				final double angle = Math.atan2(end.getY() - start.getY(),
						end.getX() - start.getX());
				g2.translate(start.getX(), start.getY());
				g2.rotate(angle);
				g2.draw(EdgeDesigner.hiddenPathSymbol);
				g2.rotate(-angle);
				g2.translate(-start.getX(), -start.getY());
			}
		}
		
	}

}
