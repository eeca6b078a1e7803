package se.melsanor.stratigraph.core.plugin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.graph.cf.CFCommand;
import se.melsanor.stratigraph.core.graph.cf.CFEdgeNode;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * This abstract class is the base factory for {@link CFNode} designers.
 *
 * A node designer basically represents a drawable and interactive shape. The class
 * contains everything related to shape-information like bounds, position status and
 * click-regions and everything needed to interact with it.
 * 
 */
public abstract class NodeDesignerFactory extends DesignerFactory<CFNode> {

    /**
     * Creates the node designer factory for the provided windows.
     */
    protected NodeDesignerFactory(WindowID win, DesignerSignature signature) {
        // The window and signature go to DesignerFactory unchanged; this class adds no state of
        // its own.
        super(win, signature);
    }

    /**
     * This is final, so every subclass reports NODE_DESIGNER and cannot claim a different designer
     * type.
     */
    @Override
    public final DesignerSignature.DesignerType getDesignerType() {
        return DesignerSignature.DesignerType.NODE_DESIGNER;
    }


    /**
     * This is the base class for an interactive shape.
     * 
     * It is used as the universal interface by various operations related to
     * both displaying and interaction with the simulation. It is the one
     * stop-shop for all information about the graph <b>shape</b>, including
     * {@link #getBounds2D() bounds},
     * {@link #isWithinClickBounds(Point2D) click-region} and
     * {@link #getConnectionPoint(Point2D, Point2D) connection points}.
     * 
     * Moreover, it holds special properties for displaying its
     * {@link NodeDesigner#getStartShape() start shape} and it also
     * {@link NodeDesigner#formatNodePopup() formats} the popup
     * menu. It is also first to know about any user {@link #getCommandAt(PaintPreferences, Point2D) command clicks},
     * thus forwarding them if valid.
     * 
     */
    public static abstract class NodeDesigner extends DesignerFactory.Designer implements SGXGraphNode<NodeDesigner> {
        
        /**
         * Currently mapped node.
         */
        protected final CFNode node;
        
        /**
         * The X position of the shape.
         */
        private float x;

        /**
         * Creates this designer for the provided node.
         */
        protected NodeDesigner(CFNode n) {
            // This is checked only when assertions are enabled with -ea. Without them, a null node
            // is accepted here and fails later on first use.
            assert n != null;            
            this.node = n;
        }

        /**
         * Formats the popup menu for this node.
         */
        public abstract TextFormatterDrawer formatNodePopup();

        /**
         * {@inheritDoc}
         *
         * @see #getShape()
         */
        public final Rectangle2D getBounds2D() {
            // Shape bounds are in the shape's own coordinates, centred on the node origin.
            Rectangle2D bounds;
            // Start nodes are measured by their start shape, so their bounds can differ in size
            // from ordinary nodes.
            if (!node.isStartNode())
                bounds = getShape().getBounds2D();
            else
                bounds = getStartShape().getBounds2D();
            
            // Shift the local bounds to the node's position. For example, local bounds (-10, -5,
            // 20, 10) with x = 100 and node y = 40 give (90, 35, 20, 10).
            bounds.setRect(x + bounds.getX(), node.getY() + bounds.getY(), bounds.getWidth(), bounds.getHeight());
            return bounds;
        }

        /**
         * {@inheritDoc}
         * 
         * A node command is measured by finding the location of the click
         * relative to the drawn node. If the click is within the node shape,
         * the {@link CFCommand#ACTIVATE} command is given. If however the the
         * {@link PaintPreferences#getBoolean expandable artifacts} is enabled in
         * the preferences and the click is on a down/up expansion hot-spot
         * symbol (as is drawn using the same preferences), a
         * {@link CFCommand#EXPDOWNWARD down/up-ward} expension command is given
         * respectively. 
         */
        public CFCommand getCommandAt(PaintPreferences p, Point2D location) {        
            // The local x and y below shadow the field. this.x is the designer offset, and x
            // becomes the click position relative to the node.
            double nX = location.getX();
            double nY = location.getY();
            double x = nX - this.x;
            double y = nY - node.getY();
            
            // A click inside an already ACTIVE node does not reactivate it. It falls through to
            // the expansion tests and otherwise yields NONE.
            if (getShape().contains(x, y) && node.getState() != VisualState.ACTIVE)
                return CFCommand.ACTIVATE;
            
            // The hot-spots are tested only when the preference is on. The offsets move the click
            // into expandPath's own frame. They must stay in step with isWithinClickBounds and the
            // painter's drawExpansionSymbols.
            if (p.getBoolean("decorate.Expandable")) {
                double dY = node.getLevel().getDY();
            
                // The downward test is tried first, and an already expanded direction never
                // answers.
                if (!node.hasExpandedDownwards() && expandPath.contains(x, y - getShapeHeight() + dY - EXP_RADIUS))
                    return CFCommand.EXPDOWNWARD;
                else if (!node.hasExpandedUpwards() && expandPath.contains(x, y + dY + EXP_RADIUS))
                    return CFCommand.EXPUPWARD;
            }
            return CFCommand.NONE;
        }

        /**
         * {@inheritDoc}
         *
         * @see #getConnectionPoint(Point2D, Point2D)
         */
        public final Point2D getConnectionPoint(Point2D targetLocation) {
            // The source is the node's default location, not the x offset of this designer.
            Point2D source = node.getLocation2D();
            return getConnectionPoint(source, targetLocation);
        }

        /**
         * Gets the connection point between the source and target point,
         * defined as the point on the shape outline which intersects a straight
         * line between the given source and target location. This is used by
         * some layouts.
         */
        public abstract Point2D getConnectionPoint(Point2D source, Point2D target);

        /**
         * Gets the horizontal padding for this node. The default is <b>zero</b>.
         */
        public float getHPadding() {
            // Subclasses that need spacing override this. The window-based variant below reads
            // preferences instead.
            return 0;
        }

        /**
         * Gets the horizontal padding used for the provided
         * {@link WindowID window} by inheriting from the
         * {@link PreferenceManager#local(WindowID) windows local} preferences.
         */
        public float getHPadding(WindowID win) {
            // The value passes through intValue(), so the padding is always a whole number.
            return PreferenceManager.local(win).graph.nodeHSpace.get().intValue();
        }

        /**
         * Gets the actual shape for this node. This is the interactive outline
         * used to determine the node's click-region and its inherent touch-points.
         * 
         * @see #isWithinClickBounds(Point2D)
         * @see #getConnectionPoint(Point2D, Point2D)
         */
        public abstract Shape getShape();

        /**
         * Gets the shape for this node used when the
         * {@link PaintPreferences#getBoolean node} is a
         * {@link CFNode#isStartNode() start node}.
         *
         * @see #getShape()
         */
        public abstract Shape getStartShape();

        /**
         * Gets the true height for the shape. This might be overwritten to
         * deviate from {@link #getShape() shapes} bounds for more feature
         * specific sizing
         * 
         * @see #getShape()
         */
        public abstract double getShapeHeight();

        /**
         * Gets the vertical padding for this node. The default is <b>zero</b>.
         */
        public float getVPadding() {
            return 0;
        }

        /**
         * Gets the vertical padding used for the provided
         * {@link WindowID window} by inheriting from the
         * {@link PreferenceManager#local(WindowID) windows local} preferences.
         */
        public float getVPadding(WindowID win) {
            // The value passes through intValue(), so the padding is always a whole number.
            return PreferenceManager.local(win).graph.nodeVSpace.get().intValue();
        }

        /**
         * Gets the X position used to position the shape. This includes any
         * offsets which should be considered when drawing the shape.
         */
        public float getX() {
            return x;
        }

        /**
         * {@inheritDoc} 
         */
        public final String getXMLNodeName() {
            return "node-designer";
        }

        /**
         * Tell whether this node is within the provided rectangle.
         *
         * @see #getShape()
         */
        public final boolean intersects(Rectangle2D rectangle) {
            // The shape is moved to (x, node y) before testing, which is the same frame
            // getBounds2D uses.
            AffineTransform tr = new AffineTransform();
            tr.translate(x, node.getY());
            // Unlike getBounds2D, this always tests getShape(), even for start nodes.
            return tr.createTransformedShape(getShape()).intersects(rectangle);
        }

        /**
         * {@inheritDoc}
         *
         * @see #getShape()
         */
        public final boolean isWithinClickBounds(Point2D point) {
            // The local x and y are click coordinates relative to the node. They match the ones in
            // getCommandAt.
            double nX = point.getX();
            double nY = point.getY();
            double x = nX - this.x;
            double y = nY - node.getY();
            
            double dY = node.getLevel().getDY();
            // A point counts as inside if it hits the shape or an unexpanded hot-spot. The offsets
            // must match getCommandAt.
            return getShape().contains(x, y)
                || !node.hasExpandedDownwards() && expandPath.contains(x, y - getShapeHeight() + dY - EXP_RADIUS)
                || !node.hasExpandedUpwards() && expandPath.contains(x, y + dY + EXP_RADIUS);
        }

        /**
         * {@inheritDoc}
         * 
         * By default only reads the <em>x</em> position. This might be overridden to
         * handle more data.
         */
        public NodeDesigner parseXMLNode(Element root, SGXGraphReader l) throws SGXException {
            // A non-numeric attribute makes Float.valueOf throw NumberFormatException. This is not
            // wrapped in SGXException.
            x = Float.valueOf(root.getAttribute("x"));
            return this;
        }

        /**
         * Sets the {@link #x} position for this designer.
         */
        public void setX(float x) {
            this.x = x;
        }

        /**
         * {@inheritDoc}
         * 
         * By default writes the <em>x</em> position as an attribute. This might be overridden to handle more data.
         */
        public Element toXMLNode(SGXGraphWriter w) {
            Element node;
            node = w.createElement(this);
            // Float.toString writes a form that Float.valueOf in parseXMLNode reads back to the
            // same value.
            node.setAttribute("x", Float.toString(x));
            return node;
        }
        
        /**
         * Updates this designer to match a <em>properly</em> modified node.
         */
        public abstract void update();
    }


    /**
     * This is the base painter for {@link NodeDesigner node designers}.
     */
    public static abstract class NodePainter extends Painter {

        /**
         * {@inheritDoc} 
         */
        public NodePainter(Graphics2D g2, PaintPreferences prefs) {
            super(g2, prefs);
        }

        /**
         * Paints the {@link NodeDesigner} of the {@link CFNode} at the specified location
         *
         * @see #draw(CFNode,Point2D)
         */
        public final void draw(CFNode n, Point2D location) {
            // The structure check comes first. A node that is neither a structure node nor an edge
            // node draws nothing.
            if (n.isStructureNode())
                draw((CFStructureNode<?>) n, location);
            else if (n.isEdgeNode())
                draw((CFEdgeNode) n, location);
        }

        /**
         * Draws the {@link NodeDesigner} for the provided node at the
         * {@link CFNode#getLocation2D() nodes default location}.
         */
        public final void draw(CFNode node) {
            // This uses the node's own location, so the designer's x offset is not applied here.
            draw(node, node.getLocation2D());
        }

        /**
         * Draws this painters {@link NodeDesigner} at the provided location.
         *
         * @see #draw(CFNode)
         */
        protected abstract void draw(CFStructureNode<?> n, Point2D location);

        /**
         * Draws this painters {@link NodeDesigner} at the provided location.
         *
         * <p>By default this method does not draw anything.</p>
         *
         * @see #draw(CFNode)
         */
        protected void draw(CFEdgeNode n, Point2D location) {
            // Edge nodes are invisible unless a subclass overrides this.
            return;
        }

        /**
         * Draws only the shadow of the {@link NodeDesigner}.
         */
        public abstract void drawShadow(CFNode n);
        
        /**
         * Applies the appropriate drop shadow preferences of the provided
         * preference object.
         */
        protected void drawDropShadow(PreferenceManager.LocalPreferences local, Shape s, float alpha) {
            // The shadow is the shape filled 5 pixels right and down. The reverse translate
            // restores the transform for later drawing. The colour stays set to the shadow colour.
            if (local.graph.markShadows.get()) {
                g2.setColor(PreferenceManager.color.shadow.get());
                g2.translate(5, 5);
                g2.fill(s);
                g2.translate(-5, -5);
            }
        }

        /**
         * This method is used to draw down/up-ward expansion symbol(s). They
         * are only rendered if they are left without any edge attached. In
         * addition to this, they are only drawn if the
         * "decorate.Expandable" preference have been set to <b>true</b>.
         */
        protected final void drawExpansionSymbols(
            PreferenceManager.LocalPreferences local,
            CFNode n,
            Color edgeColor,
            float dY,
            float shapeHeight
        ) {            
            // Both the window-local option and the paint preference must be true for anything to
            // be drawn.
            if (!local.graph.markExpandable.get() || !prefs.getBoolean("decorate.Expandable"))
                return;

            final Color bgColor = PreferenceManager.color.window.get();
            
            // Fill with the window background before outlining, so the symbol hides whatever lies
            // under it. Each translate is undone so the next symbol starts from the node origin.
            if (!n.hasExpandedDownwards()) {
                // The downward symbol sits 7 pixels below the shape height. For example, a shape
                // height of 20 places it at 27.
                g2.translate(0, shapeHeight + NodeDesigner.EXP_RADIUS);
                g2.setColor(bgColor);
                g2.fill(NodeDesigner.expandPath);
                g2.setColor(edgeColor);
                g2.draw(NodeDesigner.expandPath);
                g2.translate(0, -shapeHeight - NodeDesigner.EXP_RADIUS);
            }
            if (!n.hasExpandedUpwards()) {
                // The upward symbol sits 7 pixels above dY.
                g2.translate(0, dY - NodeDesigner.EXP_RADIUS);
                g2.setColor(bgColor);
                g2.fill(NodeDesigner.expandPath);
                g2.setColor(edgeColor);
                g2.draw(NodeDesigner.expandPath);
                g2.translate(0, -dY + NodeDesigner.EXP_RADIUS);
            }
        }
        
        /**
         * This method is used to draw leaf symbol(s). They
         * are only rendered if they are left without any edge attached. In
         * addition to this, they are only drawn if the
         * "decorate.Leafs" preference have been set to <b>true</b>.
         */
        protected final void drawLeafSymbols(PreferenceManager.LocalPreferences local, CFNode n, float dY, float shapeHeight) {
            // Both the window-local option and the paint preference must be true for anything to
            // be drawn.
            if (!local.graph.markLeafNode.get() || !prefs.getBoolean("decorate.Leafs"))
                return;

            final Color edgeColor = prefs.getColor("color.EdgeDefault");
            
            // A node can be both a leaf and a root, in which case both symbols are drawn. Each
            // translate is reversed afterwards.
            if (n.isLeaf()) {
                // The down symbol is drawn at the bottom of the shape, with no gap.
                g2.translate(0, shapeHeight);
                g2.setColor(edgeColor);
                g2.draw(NodeDesigner.leafDSymbol);
                g2.translate(0, -shapeHeight);
            }
            if (n.isRoot()) {
                g2.translate(0, dY);
                g2.setColor(edgeColor);
                g2.draw(NodeDesigner.leafUSymbol);
                g2.translate(0, -dY);
            }
        }
    }
}
