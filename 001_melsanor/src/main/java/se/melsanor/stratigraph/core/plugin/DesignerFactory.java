/*
 * Base for plugins that supply designers and painters for one kind of graph item, typed by S. Each
 * factory keeps its window's local preferences, creates one Designer per item and a Painter for a
 * given graphics context and preference set, and reports its designer type. destroy and initialize
 * are empty hooks for subclasses to override. Designer holds static symbol shapes built once in a
 * static block: an expand marker, leaf symbols pointing down and up, and a hidden-path line with a
 * gap in it. Painter only holds the graphics context and paint preferences that subclasses draw
 * with.
 */
package se.melsanor.stratigraph.core.plugin;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.graph.cf.CFGraph;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.MatrixSize;
import se.melsanor.stratigraph.core.util.WindowID;

public abstract class DesignerFactory<S extends CFItem> extends Plugin<DesignerSignature> {
	protected PreferenceManager.LocalPreferences localPrefs;	

	
	protected DesignerFactory(WindowID winID, DesignerSignature plugin) {
		super(winID, plugin);
		this.localPrefs = PreferenceManager.local(winID);
	}
	
	public abstract Designer createDesigner(S cfItem);
	
	public void destroy(CFGraph cfGraph) {}
	
	public abstract DesignerSignature.DesignerType getDesignerType();
	
	public PreferenceManager.LocalPreferences getLocalPrefs() {
		return localPrefs;
	}
	
	public abstract Painter getPainter(Graphics2D g2d, PaintPreferences prefs);
	
	public void initialize(Expander<?> Expander, MatrixSize size) {}
	
	
	public abstract static class Designer {
		protected static final float EXP_RADIUS = 7;
		protected static final float LEAF_HEIGHT = 30;
		protected static final float HIDDEN_LENGTH = 50;
		protected static final GeneralPath expandPath = new GeneralPath();
		protected static final Shape leafDSymbol;
		protected static final Shape leafUSymbol;
		protected static final Shape hiddenPathSymbol;
		
		
		static {
			// A circle of radius 7 centred on the origin, crossed by a horizontal and a vertical
			// line, forms a plus sign inside a circle.
			expandPath.append(new Ellipse2D.Float(-EXP_RADIUS, -EXP_RADIUS,
					2 * EXP_RADIUS, 2 * EXP_RADIUS), false);
			expandPath.moveTo(-EXP_RADIUS, 0);
			expandPath.lineTo(EXP_RADIUS, 0);
			expandPath.moveTo(0, -EXP_RADIUS);
			expandPath.lineTo(0, EXP_RADIUS);
			
			final GeneralPath leafPath = new GeneralPath();
			// The leaf is drawn in a unit square: a stem at x=0.5 and crossbars 0.4, 0.7 and 1.0
			// wide at heights 0.8, 0.6 and 0.4.
			leafPath.moveTo(0.5, 0.0);
			leafPath.lineTo(0.5, 1.0);
			leafPath.moveTo(0.3, 0.8);
			leafPath.lineTo(0.7, 0.8);
			leafPath.moveTo(0.15, 0.6);
			leafPath.lineTo(0.85, 0.6);
			leafPath.moveTo(0.0, 0.4);
			leafPath.lineTo(1.0, 0.4);
			
			AffineTransform at = new AffineTransform();
			at.scale(LEAF_HEIGHT, LEAF_HEIGHT);
			// The translate is applied to points before the scale, so x=0.5 maps to 0 and the unit
			// square becomes x -15..15, y 0..30, centred on the origin horizontally.
			at.translate(-0.5, 0.0);
			leafDSymbol = leafPath.createTransformedShape(at);
			// The flip is applied to points first, so y=1 maps to -30 and the up symbol extends
			// above the origin instead of below it.
			at.scale(1, -1);
			leafUSymbol = leafPath.createTransformedShape(at);
			
			final Path2D path = new Path2D.Double();
			path.moveTo(0, 0);
			path.lineTo(0.5, 0);
			path.moveTo(0.7, 0);
			path.lineTo(1.0, 0);
			
			at = new AffineTransform();
			// A y scale of 0 flattens the path onto the x axis, giving a line from 0 to 25 and
			// another from 35 to 50 with a gap between them.
			at.scale(HIDDEN_LENGTH, 0.0);
			hiddenPathSymbol = path.createTransformedShape(at);
		}
		
		
		public float getLeafHeight() {
			return LEAF_HEIGHT;
		}
		
		public float getExpRadius() {
			return EXP_RADIUS;
		}
		
		public float getHiddenLength() {
			return HIDDEN_LENGTH;
		}
		
	}
	
	
	public abstract static class Painter {
		public final Graphics2D g2;
		public final PaintPreferences prefs;
		
		
		protected Painter(Graphics2D g2, PaintPreferences prefs) {
			this.g2 = g2;
			this.prefs = prefs;
		}
		
	}
	
}
