/*
 * Supplies the designer and painter for edges drawn as polylines that bend through their
 * intermediate edge nodes. The designer answers hit tests and bounds from the upward node, the
 * downward node and the edge-node positions. The painter orders the two end locations top first
 * and picks color and stroke from the edge's filter state and visual state. It then walks the edge
 * nodes in order, drawing one segment per step. A segment ending at an edge node stops NODE_RADIUS
 * short of it and rounds the corner with a quadratic curve whose control point is the node centre.
 */
package se.melsanor.stratigraph.plugin.designer.builtin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.graph.cf.CFCommand;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFEdgeNode;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.plugin.DesignerFactory;
import se.melsanor.stratigraph.core.plugin.DesignerSignature;
import se.melsanor.stratigraph.core.plugin.EdgeDesignerFactory;
import se.melsanor.stratigraph.core.util.WindowID;

public class CurvedEdgeDesignerFactory extends EdgeDesignerFactory {
    /**
     * Distance from an edge node's centre at which a straight segment stops and the rounding curve
     * begins, so larger values give wider corners.
     */
    private static final float NODE_RADIUS = 26f;

    public CurvedEdgeDesignerFactory(WindowID winID, DesignerSignature sign) {
        super(winID, sign);
    }

    @Override
    public DesignerFactory.Designer createDesigner(CFEdge owner) {
        return new CurvedEdgeDesigner(owner);
    }

    @Override
    public DesignerFactory.Painter getPainter(Graphics2D g2, PaintPreferences prefs) {
        return new CurvedEdgePainter(g2, prefs);
    }

    /**
     * Per-edge hit testing and bounds; update does no work and returns false.
     */
    public final class CurvedEdgeDesigner extends EdgeDesigner {
        public CurvedEdgeDesigner(CFEdge owner) {
            super(owner);
        }

        @Override
        public boolean update() {
            return false;
        }

        @Override
        public boolean isWithinClickBounds(final Point2D point) {
            // Get the top and bottom singularities.
            Point2D connectionPoint = edge.getUpwardNode().getDesigner().getConnectionPoint(edge.getDownwardNode().getLocation2D());
            float x0 = (float) (connectionPoint.getX());
            float y0 = (float) connectionPoint.getY();

            Point2D connectionPointa = edge.getDownwardNode().getDesigner().getConnectionPoint(edge.getUpwardNode().getLocation2D());
            float x1 = (float) (connectionPointa.getX());
            float y1 = (float) connectionPointa.getY();

            // Get the point.
            float x = (float) point.getX();
            float y = (float) point.getY();

            // Points above the first end or below the second are rejected before any distance is
            // computed.
            if (y < y0 || y > y1)
                return false;

            // Loop through the edge nodes, replacing singularities if necessary.
            for (CFEdgeNode node : edge.getEdgeNodes()) {
                Point2D uconnectionPoint = node.getDesigner().getConnectionPoint(edge.getUpwardNode().getLocation2D());
                float y0n = (float) (uconnectionPoint.getY());
                float x0n = (float) (uconnectionPoint.getX());

                Point2D dconnectionPoint = node.getDesigner().getConnectionPoint(edge.getDownwardNode().getLocation2D());
                float x1n = (float) (dconnectionPoint.getX());
                float y1n = (float) dconnectionPoint.getY();

                if (y < y0n && y0n < y1) {
                    y1 = y0n;
                    x1 = x0n;
                }
                if (y >= y1n && y1n > y0) {
                    y0 = y1n;
                    x0 = x1n;
                }
                if (y > y0n && y < y1n) {
                    y0 = y0n;
                    x0 = x0n;
                    y1 = y1n;
                    x1 = x1n;
                }
            }

            // Compute the distance and return the result.
            double den = Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
            float dist = (float) (Math.abs((x1 - x0) * (y0 - y) - (x0 - x) * (y1 - y0)) / den);
            return dist < 5;
        }

        @Override
        public Rectangle2D getBounds2D() {
            float y0 = edge.getUpwardNode().getY();
            float y1 = edge.getDownwardNode().getY();
            float x0 = edge.getUpwardNode().getX();
            float x1 = edge.getDownwardNode().getX();
            // upX keeps the upward x because x0 is overwritten by the min before the max needs it.
            float upX = x0;
            x0 = Math.min(upX, x1);
            x1 = Math.max(upX, x1);

            for (CFEdgeNode node : edge.getEdgeNodes()) {
                float x = node.getX();
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
            }

            // Height runs from the upward node's y to the downward node's y plus 2; width gets one
            // unit of margin on each side.
            float dy = y1 - y0 + 2;
            float dx = x1 - x0 + 2;
            return new Rectangle2D.Float(x0 - 1, y0, dx, dy);
        }

        @Override
        public boolean intersects(final Rectangle2D rect) {
            // A box test only, so a rectangle near a diagonal edge can report true without
            // touching the drawn line.
            return getBounds2D().intersects(rect);
        }

        @Override
        public CFCommand getCommandAt(final Point2D point) {
            // Every point yields ACTIVATE; the precise test is isWithinClickBounds.
            return CFCommand.ACTIVATE;
        }
    }

    public final class CurvedEdgePainter extends EdgePainter {
        /**
         * The 2-unit stroke is the default; the 3-unit stroke is used for active, selected and
         * neighbour edges.
         */
        private final Stroke stroke = new BasicStroke(2f);
        private final Stroke thickStroke = new BasicStroke(3f);

        public CurvedEdgePainter(Graphics2D g2, PaintPreferences prefs) {
            super(g2, prefs);
        }

        @Override
        public void draw(CFEdge edge, Point2D loc0, Point2D loc1) {
            Color color = prefs.getColor("color.EdgeDefault");
            g2.setStroke(stroke);

            // Put the upper-most point first.
            if (loc0.getY() > loc1.getY()) {
                Point2D temp = loc0; loc0 = loc1; loc1 = temp;
            }

            // Check the edge's filter properties, and change color as needed.
            VisualFilterState filterState = edge.getFilterState();
            switch (filterState) {
                case NORMAL:
                    // Nothing here.
                    break;
                case MARKED:
                    color = prefs.getColor("color.EdgeMarked");
                    break;
                case GRAYED:
                    color = prefs.getColor("color.EdgeGrayed");
                    break;
                case HIDDEN:
                    // Hidden edges draw only their markers, deleted ones none, and return before
                    // the state colors and the thick stroke apply.
                    if (edge.isDeleted())
                        return;
                    Point2D upper = edge.getUpwardNode().getDesigner().getConnectionPoint(loc0, loc1);
                    Point2D lower = edge.getDownwardNode().getDesigner().getConnectionPoint(loc1, loc0);
                    drawHiddenSymbols(CurvedEdgeDesignerFactory.this.getLocalPrefs(), edge, upper, lower);
                    return;
                default:
                    break;
            }

            // Check if the edge is selected or otherwise active, and change color as needed.
            VisualState graphState = edge.getState();
            // Applied after the filter state, so an active or neighbour color overrides a marked
            // or grayed one, and DELETED draws nothing.
            switch (graphState) {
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

                default:
                    break;
            }

            g2.setColor(color);

            // Once here, proceed to draw the edge.
            GeneralPath path = new GeneralPath();

            // Initialize the points from where to draw the Path2D segments
            // and put them into the GeneralPath instance.
            float x0, y0, x1, y1;   // Segment ends.
            float x2, y2;           // Point where the curve around an edge node starts.

            Point2D connPoint;

            // Loop through the edge nodes.
            Iterator<CFEdgeNode> it = edge.getEdgeNodes().iterator();
            CFNode fromNode = edge.getUpwardNode();
            Point2D fromPt = loc0;
            boolean toHasNext = it.hasNext();
            CFNode toNode = toHasNext ? it.next() : edge.getDownwardNode();
            Point2D toPt = toHasNext ? toNode.getLocation2D() : loc1;
            boolean neHasNext = it.hasNext();
            CFNode neNode = neHasNext ? it.next() : toNode == edge.getDownwardNode() ? null : edge.getDownwardNode();
            Point2D nePt = neNode == null ? null : neNode == edge.getDownwardNode() ? loc1 : neNode.getLocation2D();

            // A point more than half a unit below loc1 or above loc0 is slid along the line from
            // fromPt to that bound's y. E.g. fromPt (0,0), toPt (100,200) and loc1.y 100 give x =
            // 100*100/200 = 50, so toPt becomes (50,100).
            if (toPt.getY() > loc1.getY() + 0.5)
                toPt.setLocation(fromPt.getX() + (toPt.getX() - fromPt.getX()) * (loc1.getY() - fromPt.getY()) / (toPt.getY() - fromPt.getY()), loc1.getY());
            if (nePt != null && nePt.getY() > loc1.getY() + 0.5)
                nePt.setLocation(fromPt.getX() + (nePt.getX() - fromPt.getX()) * (loc1.getY() - fromPt.getY()) / (nePt.getY() - fromPt.getY()), loc1.getY());

            if (toPt.getY() < loc0.getY() - 0.5)
                toPt.setLocation(fromPt.getX() + (toPt.getX() - fromPt.getX()) * (loc0.getY() - fromPt.getY()) / (toPt.getY() - fromPt.getY()), loc0.getY());
            if (nePt != null && nePt.getY() < loc0.getY() - 0.5)
                nePt.setLocation(fromPt.getX() + (nePt.getX() - fromPt.getX()) * (loc0.getY() - fromPt.getY()) / (nePt.getY() - fromPt.getY()), loc0.getY());

            // The first segment leaves the upward node at its connection point toward toPt.
            connPoint = fromNode.getDesigner().getConnectionPoint(fromPt, toPt);
            x0 = (float) connPoint.getX();
            y0 = (float) connPoint.getY();

            // Each pass builds one segment, draws it at once and resets the path for the next.
            while (toNode != null) {
                x1 = x0;
                y1 = y0;

                // This is never null while toHasNext is true, because an edge node is always
                // followed by another edge node or by the downward node.
                connPoint = neNode == null ? null : neNode.getDesigner().getConnectionPoint(nePt, toPt);

                path.moveTo(x1, y1);

                if (toHasNext) {
                    // Go around the edge node with a quadratic curve.
                    double length = toPt.distance(x1, y1);
                    x2 = (float) (toPt.getX() + NODE_RADIUS * (x1 - toPt.getX()) / length);
                    y2 = (float) (toPt.getY() + NODE_RADIUS * (y1 - toPt.getY()) / length);
                    length = toPt.distance(connPoint);
                    x0 = (float) (toPt.getX() + NODE_RADIUS * (connPoint.getX() - toPt.getX()) / length);
                    y0 = (float) (toPt.getY() + NODE_RADIUS * (connPoint.getY() - toPt.getY()) / length);

                    path.lineTo(x2, y2);
                    path.quadTo((float) toPt.getX(), (float) toPt.getY(), x0, y0);
                } else {
                    // The last segment ends at the downward node's connection point, seen from the
                    // segment start.
                    connPoint = toNode.getDesigner().getConnectionPoint(toPt, new Point2D.Float(x1, y1));
                    path.lineTo((float) connPoint.getX(), (float) connPoint.getY());
                }

                g2.draw(path);
                path.reset();

                // Shifts the window one node down.
                fromNode = toNode;
                fromPt = toPt;
                toHasNext = neHasNext;
                toNode = neNode;
                toPt = nePt;
                neHasNext = it.hasNext();
                neNode = neHasNext ? it.next() : toNode == edge.getDownwardNode() ? null : edge.getDownwardNode();
                nePt = neNode == null ? null : neNode == edge.getDownwardNode() ? loc1 : neNode.getLocation2D();
                // Only nePt is clamped here, because the new toPt was already clamped when it was
                // nePt.
                if (nePt != null && nePt.getY() > loc1.getY() + 0.5)
                    nePt.setLocation(fromPt.getX() + (nePt.getX() - fromPt.getX()) * (loc1.getY() - fromPt.getY()) / (nePt.getY() - fromPt.getY()), loc1.getY());
                if (nePt != null && nePt.getY() < loc0.getY() - 0.5)
                    nePt.setLocation(fromPt.getX() + (nePt.getX() - fromPt.getX()) * (loc0.getY() - fromPt.getY()) / (nePt.getY() - fromPt.getY()), loc0.getY());
            }
        }
    }

}
