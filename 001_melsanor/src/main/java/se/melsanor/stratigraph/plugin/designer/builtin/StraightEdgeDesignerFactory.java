/*
 * Draws graph edges as straight lines. The factory hands out one StraightEdgeDesigner per edge for
 * geometry and hit testing, and one StraightEdgePainter per graphics context and preference set
 * for drawing. Both ask each end node's own designer for a connection point, so the line meets
 * whatever shape that node has. The painter reuses the shared Graphics2D and resets its stroke on
 * every draw call.
 */
package se.melsanor.stratigraph.plugin.designer.builtin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.graph.cf.CFCommand;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.plugin.DesignerFactory;
import se.melsanor.stratigraph.core.plugin.DesignerSignature;
import se.melsanor.stratigraph.core.plugin.EdgeDesignerFactory;
import se.melsanor.stratigraph.core.util.WindowID;

public class StraightEdgeDesignerFactory extends EdgeDesignerFactory {

    public StraightEdgeDesignerFactory(final WindowID id, final DesignerSignature signature) {
        super(id, signature);
    }

    @Override
    public DesignerFactory.Designer createDesigner(final CFEdge edge) {
        return new StraightEdgeDesigner(edge);
    }

    @Override
    public DesignerFactory.Painter getPainter(final Graphics2D g, final PaintPreferences prefs) {
        return new StraightEdgePainter(g, prefs);
    }

    public final class StraightEdgeDesigner extends EdgeDesigner {

        public StraightEdgeDesigner(final CFEdge edge) {
            super(edge);
        }

        @Override
        public Rectangle2D getBounds2D() {
            // The box covers both node x positions with 1 unit of margin on each side, and runs
            // from the upward node's y to the downward node's y plus 2. For example, up (10,0) and
            // down (30,50) give x 9, y 0, width 22, height 52.
            final float upX = edge.getUpwardNode().getX();
            final float upY = edge.getUpwardNode().getY();
            final float downY = edge.getDownwardNode().getY();
            final float minX = Math.min(upX, edge.getDownwardNode().getX());
            final float maxX = Math.max(upX, edge.getDownwardNode().getX());
            return new Rectangle2D.Float(minX - 1f, upY, maxX - minX + 2f, downY - upY + 2f);
        }

        /**
         * Always returns the ACTIVATE command.
         */
        @Override
        public CFCommand getCommandAt(final Point2D p) {
            return CFCommand.ACTIVATE;
        }

        @Override
        public boolean intersects(final Rectangle2D rect) {
            // Rectangles are tested against the bounding box, not the line, so on a diagonal edge
            // a rectangle in the empty corner of the box still counts as a hit.
            return getBounds2D().intersects(rect);
        }

        @Override
        public boolean isWithinClickBounds(final Point2D p) {
            // Each end comes from that node's designer, aimed at the other node's location, so
            // clicks are measured against the segment between the node borders.
            final Point2D u = edge.getUpwardNode().getDesigner().getConnectionPoint(edge.getDownwardNode().getLocation2D());
            final float ux = (float) u.getX();
            final float uy = (float) u.getY();
            final Point2D d = edge.getDownwardNode().getDesigner().getConnectionPoint(edge.getUpwardNode().getLocation2D());
            final float dx = (float) d.getX();
            final float dy = (float) d.getY();
            final float px = (float) p.getX();
            final float py = (float) p.getY();
            // Points above the upper end or below the lower end are rejected first, because the
            // distance test below measures against the unbounded line.
            if (py < uy || py > dy) {
                return false;
            }
            // Distance from line to p
            final float dist = (float)
                    (Math.abs((dx - ux) * (uy - py) - (ux - px) * (dy - uy)) /
                     Math.sqrt((dx-ux) * (dx-ux) + (dy-uy) * (dy-uy)));
            // The cross-product formula gives the perpendicular distance. With u (0,0), d (0,10)
            // and p (3,5) it is |0·(−5) − (−3)·10| / 10 = 3, which is under the 4-unit tolerance,
            // so the click hits.
            return dist < 4.0;
        }

        @Override
        public boolean update() {
            return false;
        }
    }

    public final class StraightEdgePainter extends EdgePainter {

        public StraightEdgePainter(final Graphics2D g2, final PaintPreferences prefs) {
            super(g2, prefs);
        }

        private final Stroke stroke = new BasicStroke(2f);
        private final Stroke thickStroke = new BasicStroke(3f);

        @Override
        public void draw(final CFEdge edge, Point2D upPoint, Point2D dnPoint) {
            Color color = prefs.getColor("color.EdgeDefault");
            // The stroke is set on every call because g2 is shared, and a thick stroke left by the
            // previous edge would otherwise carry over.
            g2.setStroke(stroke);

            // Make sure upPoint is the upper of the two points
            if(upPoint.getY() > dnPoint.getY()) {
                Point2D temp = upPoint;
                upPoint = dnPoint;
                dnPoint = temp;
            }

            final Point2D start = edge.getUpwardNode().getDesigner().getConnectionPoint(upPoint, dnPoint);
            final Point2D end = edge.getDownwardNode().getDesigner().getConnectionPoint(dnPoint, upPoint);

            // HIDDEN returns here, before the state switch, so a hidden edge only gets its
            // symbols, even when active or selected, and a deleted one gets none.
            switch (edge.getFilterState()) {
                case MARKED: color = prefs.getColor("color.EdgeMarked");
                    break;
                case GRAYED: color = prefs.getColor("color.EdgeGrayed");
                    break;
                case HIDDEN: {
                    if (!edge.isDeleted()) {
                        drawHiddenSymbols(getLocalPrefs(), edge, start, end);
                    }
                    return;
                }
                default: break;
            }

            // This switch runs after the filter colors, so an active, selected, parent or child
            // edge takes its state color and the 3-unit stroke over a marked or grayed color.
            switch (edge.getState()) {
                case ACTIVE:
                case SELECTED:
                    color = prefs.getColor("color.EdgeActive");
                    g2.setStroke(thickStroke);
                    break;
                case PARENT:
                case CHILD:
                    color = prefs.getColor("color.EdgeNeighbour");
                    g2.setStroke(thickStroke);
                    break;
                case DELETED:
                    return;
                default: break;
            }

            g2.setColor(color);

            final Line2D.Float line = new Line2D.Float(start, end);
            g2.draw(line);
        }
    }
}
