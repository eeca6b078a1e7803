/*
 * Designs edge nodes as one fixed ellipse centred on the node, shared by every instance. Edges
 * attach at the point asked from rather than at the rim, popups are empty, and a click inside the
 * ellipse activates the node unless it is already active.
 */
package se.melsanor.stratigraph.plugin.designer.builtin;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.graph.cf.CFCommand;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.plugin.NodeDesignerFactory;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.TextDrawer;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;

/**
 * Basic edge node representation - a small ellipse.
 */
public class DefaultEdgeNodeDesigner extends NodeDesignerFactory.NodeDesigner {
    // Shape variables.
    private static final float NODE_RADIUS_X = 25f;
    private static final float NODE_RADIUS_Y = 15f;
    /**
     * The frame starts at minus the radius but is one unit short of twice the radius in each
     * direction. The ellipse is therefore 49 by 29, and its centre sits half a unit up and left of
     * the node position.
     */
    private final static Ellipse2D nodeShape = new Ellipse2D.Float(-NODE_RADIUS_X, -NODE_RADIUS_Y, 2 * (NODE_RADIUS_X - 0.5f), 2 * (NODE_RADIUS_Y - 0.5f));

    public DefaultEdgeNodeDesigner(CFNode owner) {
        super(owner);
    }

    @Override
    public void update() { }

    @Override
    public Shape getShape() {
        return nodeShape;
    }

    @Override
    public Shape getStartShape() { return nodeShape; }

    @Override
    public Point2D getConnectionPoint(final Point2D from, final Point2D to) { return from; }

    @Override
    public TextFormatterDrawer formatNodePopup() {
        return new TextDrawer(new Text());
    }

    @Override
    public float getHPadding() {
        return 0;
    }

    @Override
    public CFCommand getCommandAt(final PaintPreferences prefs, final Point2D point) {
        // The point is shifted into the node's frame by subtracting the node's x and y, matching
        // the ellipse's origin-centred coordinates.
        return (nodeShape.contains(point.getX() - node.getX(), point.getY() - node.getY()) && node.getState() != VisualState.ACTIVE) ? CFCommand.ACTIVATE : CFCommand.NONE;
    }

    @Override
    public double getShapeHeight() {
        // Reports 29, the ellipse frame's height.
        return nodeShape.getHeight();
    }
}
