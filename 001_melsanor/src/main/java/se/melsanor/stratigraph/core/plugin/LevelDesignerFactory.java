/*
 * Specialises the designer factory for levels, with the designer type fixed to the level type.
 * LevelDesigner stores a level's vertical placement as y, height h and offset dy, saves and
 * restores these as XML attributes, and derives the level's rectangle and click band from them. A
 * valid flag makes update report a change only once: invalidate clears the flag, and the next
 * update sets it and returns true. LevelPainter draws a level at a given y with a selection state.
 */
package se.melsanor.stratigraph.core.plugin;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.graph.cf.CFLevel;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.util.WindowID;

public abstract class LevelDesignerFactory extends DesignerFactory<CFLevel> {

	protected LevelDesignerFactory(WindowID winID, DesignerSignature plugin) {
		super(winID, plugin);
	}
	
	@Override
	public final DesignerSignature.DesignerType getDesignerType() {
		return DesignerSignature.DesignerType.LEVEL_DESIGNER;
	}
	
	
	public abstract static class LevelDesigner extends DesignerFactory.Designer
			implements SGXGraphNode<LevelDesigner> {
		protected float dy = 0;
		protected float h = 0;
		protected float y = 0;
		private boolean valid = false;
		
		
		public final Rectangle2D getBounds2D(CFLevel level) {
			// The rectangle spans the full level-canvas width from the preferences. Example:
			// y=100, dy=5, h=40 and a width of 300 give (0, 105, 300, 40).
			return new Rectangle2D.Float(
					0, y + dy,
					PreferenceManager.graph.widthLevelCanvas.get().intValue(), h);
		}
		
		@Override
		public final String getXMLNodeName() {
			return "level-designer";
		}
		
		public float getDy() {
			return dy;
		}
		
		public float getY() {
			return y;
		}
		
		public float getH() {
			return h;
		}
		
		public void invalidate() {
			this.valid = false;
		}
		
		public final boolean isWithinClickBounds(float y0) {
			// The band extends 2*EXP_RADIUS = 14 beyond each edge, measured from y - dy. Example:
			// y=100, h=40, dy=5 give a top of 81 and a bottom of 149, both inclusive.
			final float top = y - dy - 2 * EXP_RADIUS;
			final float bottom = y + h - dy + 2 * EXP_RADIUS;
			return y0 >= top && y0 <= bottom;
		}
		
		@Override
		public LevelDesigner parseXMLNode(Element node, SGXGraphReader reader)
				throws SGXException {
			// Fields are assigned one at a time, so if a later attribute fails to parse with
			// NumberFormatException, the earlier fields have already changed. The valid flag is
			// not touched.
			y = Float.valueOf(node.getAttribute("y"));
			h = Float.valueOf(node.getAttribute("h"));
			dy = Float.valueOf(node.getAttribute("dy"));
			return this;
		}
		
		public void setDy(float dy) {
			this.dy = dy;
		}
		
		public void setY(float y) {
			this.y = y;
		}
		
		public void setH(float h) {
			this.h = h;
		}
		
		@Override
		public Element toXMLNode(SGXGraphWriter writer) {
			final Element node = writer.createElement(this);
			node.setAttribute("y", Float.toString(y));
			node.setAttribute("h", Float.toString(h));
			node.setAttribute("dy", Float.toString(dy));
			return node;
		}
		
		public boolean update() {
			// Example: after invalidate, the first update returns true and each later update
			// returns false until invalidate is called again.
			if(valid) return false;
			valid = true;
			return true;
		}
		
		public final boolean valid() {
			return valid;
		}
		
	}
	
	
	public abstract static class LevelPainter extends DesignerFactory.Painter {
		
		public LevelPainter(Graphics2D g2d, PaintPreferences prefs) {
			super(g2d, prefs);
		}
		
		public abstract void draw(CFLevel level, float y, boolean selected);
		
	}
	
}
