/*
 * Lays out and paints structure nodes as rounded boxes that hold formatted math text.
 * createDesigner gives each structure node a StringNodeDesigner and every other node a
 * DefaultEdgeNodeDesigner. The StringNodeDesigner's update() formats the text, sizes the box
 * around the node location, and raises the node level's height and offset to fit. update() has to
 * run before getConnectionPoint or painting, since both read the text it sets. The painter draws
 * from the designer's shape and text, with a font that its constructor stores in the factory's
 * table under its preferences.
 */
package se.melsanor.stratigraph.plugin.designer.builtin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Hashtable;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.plugin.DesignerFactory;
import se.melsanor.stratigraph.core.plugin.DesignerSignature;
import se.melsanor.stratigraph.core.plugin.NodeDesignerFactory;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.TextDrawer;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;
import se.melsanor.stratigraph.core.util.WindowID;

public class StringNodeDesignerFactory extends NodeDesignerFactory {

    /** Distance an edge starts above a node */
    public static final int DIM_DIST_STARTPATH = 5;

    /** Corner radius of node rectangle */
    private static final float DIM_CORNER = 5f;

    /** Padding of contents of node rectangle */
    private static final Insets DIM_PADDING =
            new Insets(5, 10, 5, 10);

    /** The maximum width of a node */
    private static final float MAX_WIDTH = 300f;

    /** Mapping preferences to corresponding fonts */
    private final Hashtable<PaintPreferences, Font> fonts = new Hashtable<>();

    /** A FontRenderContext for screen */
    private final FontRenderContext frc =
            ResourceFetcher.getScreenFontRenderContext();

    public StringNodeDesignerFactory(final WindowID id, final DesignerSignature signature) {
        super(id, signature);
    }

    /**
     * Returns a StringNodeDesigner bound to this factory for structure
     * nodes, otherwise a DefaultEdgeNodeDesigner.
     */
    @Override
    public DesignerFactory.Designer createDesigner(final CFNode node) {
        // The popup and the painter cast the node to CFStructureNode, and that cast holds because
        // other node kinds go to the default designer.
        if (node instanceof CFStructureNode) {
            return new StringNodeDesigner(node);
        } else {
            return new DefaultEdgeNodeDesigner(node);
        }
    }

    /**
     * Returns a StringNodePainter bound to this factory using the
     * specified GraphicsContext and PaintPreferences.
     */
    @Override
    public DesignerFactory.Painter getPainter(Graphics2D g, PaintPreferences prefs) {
        return new StringNodePainter(g, prefs);
    }

    /************************** Designer **************************************/

    public final class StringNodeDesigner extends NodeDesigner {

        /**
         * Null until the first update(). After that, getConnectionPoint and the painter read it.
         */
        private Text.TextFormatter nodeText;

        /**
         * update reshapes both shapes in place rather than replacing them, so holders of
         * getShape's result see the new size. startShape stays zero-sized unless the node is a
         * start node.
         */
        private final RoundRectangle2D nodeShape =
                new RoundRectangle2D.Double(0, 0, 0, 0, DIM_CORNER, DIM_CORNER);
        private final RoundRectangle2D startShape =
                new RoundRectangle2D.Double(0, 0, 0, 0, DIM_CORNER, DIM_CORNER);

        private StringNodeDesigner(final CFNode node) {
            super(node);
        }

        /**
         * Returns a special TextFormatterDrawer that displays the eigenvalues
         * of the node.
         */
        @Override
        public TextFormatterDrawer formatNodePopup() {
            CFStructureNode<?> node = (CFStructureNode<?>) this.node;
            final ParamNotation n = PreferenceManager.local(getWinID()).graph.paramNotation.get();
            return new TextDrawer(node.getStructure().toEigenvalueString(n));
        }

        /**
         * Returns the position of the connection point to an edge,
         * which is at the top or the bottom of the node shape depending
         * on the direction of the edge.
         */
        @Override
        public Point2D getConnectionPoint(final Point2D from, final Point2D to) {
            // The y is the box's top edge (from.y minus line distance minus top padding), plus the
            // box height when to is not above from. For example, from (0,100), to (0,200), line
            // distance 15 and height 30 give (0,110).
            return new Point2D.Double(
                    from.getX(),
                    from.getY() - nodeText.getLineDistance() - DIM_PADDING.top +
                    ((to.getY() < from.getY()) ? 0 : nodeShape.getHeight()));
        }

        @Override
        public Shape getShape() {
            return nodeShape;
        }

        @Override
        public Shape getStartShape() {
            return startShape;
        }

        @Override
        public double getShapeHeight() {
            return nodeShape.getHeight();
        }

        /**
         * The window's horizontal node distance keeps this much space on each side of the node.
         */
        @Override
        public float getHPadding() {
            return getHPadding(getWinID());
        }

        @Override
        public void update() {
            // Text is measured with the mathsf font at twice the configured size, while the
            // painter draws with the preferences' math font at the same scale.
            final Font f = PreferenceManager.font.mathsf.deriveFont(PreferenceManager.font.size.get() * 2f);

            // The formatter's width limit is 300 − 10 − 10 = 280, which keeps the horizontal
            // padding inside MAX_WIDTH.
            final Text.TextFormatConstraints cons = new Text.TextFormatConstraints(
                    MAX_WIDTH - DIM_PADDING.left - DIM_PADDING.right);

            nodeText = node.getMathString().getFormatter(cons, f, frc);

            final float size_x = nodeText.getMinWidth() + DIM_PADDING.left + DIM_PADDING.right;
            final float size_y = nodeText.getMinHeight() + DIM_PADDING.top + DIM_PADDING.bottom;

            float offset = nodeText.getLineDistance();

            // The box is centred horizontally on the node location, and its top sits line distance
            // plus top padding above it. For example, min width 100, min height 20 and line
            // distance 15 give x −60, y −20, width 120, height 30.
            nodeShape.setRoundRect(
                    -size_x / 2f,
                    -offset - DIM_PADDING.top,
                    size_x, size_y, DIM_CORNER, DIM_CORNER);

            if(node.isStartNode()) {
                // The start frame grows by the corner radius on every side and uses doubled arcs.
                // With the example box it becomes x −65, y −25, width 130, height 40.
                startShape.setRoundRect(
                        -size_x / 2f - DIM_CORNER,
                        -offset - DIM_PADDING.top - DIM_CORNER,
                        size_x + 2 * DIM_CORNER, size_y + 2 * DIM_CORNER,
                        2 * DIM_CORNER, 2 * DIM_CORNER);
            }

            // A one-line label needs only the box height (30 in the example). With more lines the
            // need is 2·(size_y − offset), so size_y 70 and offset 15 give 110.
            float levelheight;
            if (nodeText.getLines() == 1) {
                levelheight = size_y;
            } else {
                levelheight = 2 * (size_y - offset);
            }
            // The level's height and DY are only ever raised here, and the level designer is
            // invalidated only when a value actually changes.
            if (node.getLevel().getH() < levelheight) {
                node.getLevel().setH(levelheight);
                node.getLevel().getDesigner().invalidate();
            }
            if (node.getLevel().getDY() < offset + DIM_PADDING.top) {
                node.getLevel().setDY(offset + DIM_PADDING.top);
                node.getLevel().getDesigner().invalidate();
            }
        }
    }

    /**************************** Painter *************************************/

    private final class StringNodePainter extends NodePainter {

        public StringNodePainter(final Graphics2D g2, final PaintPreferences prefs) {
            super(g2, prefs);
            // Registers this painter's math font, at twice the configured size, under the same
            // preferences that draw later uses to look it up.
            fonts.put(prefs, prefs.getFont("font.Math").deriveFont(PreferenceManager.font.size.get() * 2f));
        }

        @Override
        protected void draw(final CFStructureNode<?> node, final Point2D loc) {
            Color border = this.prefs.getColor("color.NodeDefaultBorder");
            Color front = this.prefs.getColor("color.Text");
            Color bg = this.prefs.getColor("color.Background");
            float linewidth = 1.0f;

            // The filter state picks the base colors first. The default branch falls through to
            // NORMAL and keeps the preference defaults.
            switch (node.getFilterState()) {
                default:
                case NORMAL: break;
                case GRAYED: {
                    front = this.prefs.getColor("color.NodeGrayedFront");
                    border = this.prefs.getColor("color.NodeGrayedBorder");
                    bg = this.prefs.getColor("color.NodeGrayedBackground");
                    break;
                }
                // Returning before the translate leaves g2's transform untouched. DELETED below
                // does the same.
                case HIDDEN: return;
                case MARKED: {
                    border = this.prefs.getColor("color.NodeMarkedBorder");
                    // A marked node may carry its own mark color, and a null color falls back to
                    // the preference background.
                    bg = node.getFilterMarkColor();
                    if (bg == null) {
                        bg = this.prefs.getColor("color.NodeMarkedBackground");
                    }
                    break;
                }
            }

            switch (node.getState()) {
                case ACTIVE: {
                    linewidth = 3.0f;
                    border = this.prefs.getColor("color.NodeActiveBorder");
                    // With highlightSelected on, the active node gets the marked background and
                    // active-colored text. Otherwise the text turns active-colored only for an
                    // unfiltered node, so grayed text keeps its filter color.
                    if (getLocalPrefs().graph.highlightSelected.get()) {
                        bg = this.prefs.getColor("color.NodeMarkedBackground");
                        front = this.prefs.getColor("color.NodeActiveBorder");
                    } else if (node.getFilterState() == VisualFilterState.NORMAL) {
                        front = this.prefs.getColor("color.NodeActiveBorder");
                    }
                    break;
                }
                case CHILD:
                case PARENT: {
                    linewidth = 3.0f;
                    border = this.prefs.getColor("color.NodeNeighbourBorder");
                    break;
                }
                case SELECTED: {
                    linewidth = 3.0f;
                    border = this.prefs.getColor("color.NodeSelectedBorder");
                    if(getLocalPrefs().graph.highlightSelected.get()) {
                        bg = this.prefs.getColor("color.NodeMarkedBackground");
                    }
                    break;
                }
                case DELETED: return;
                default: break;
            }

            final BasicStroke border_stroke = new BasicStroke(linewidth);
            final Font font = fonts.get(this.prefs);
            final StringNodeDesigner designer = (StringNodeDesigner) node.getDesigner();
            final Shape nodeShape = designer.getShape();
            final Rectangle2D boundsShape = nodeShape.getBounds2D();

            // lineDistance comes from the designer's text so the symbol positions match the box
            // that update built.
            float yoffset = designer.nodeText.getLineDistance();

            // From here on, drawing is in node-local coordinates, matching the shapes update built
            // around the origin. The closing translate must undo this because g2 is shared.
            g2.translate(loc.getX(), loc.getY());

            g2.setColor(bg);
            g2.fill(nodeShape);

            g2.setColor(border);
            g2.setStroke(border_stroke);
            g2.draw(nodeShape);

            // The start frame is drawn only when three things hold: the node is a start node, the
            // painter's preferences allow the decoration, and the window's markStartNode setting
            // is on.
            if(node.isStartNode() && this.prefs.getBoolean("decorate.StartNode") &&
                    getLocalPrefs().graph.markStartNode.get()) {
                g2.setColor(border);
                g2.draw(designer.getStartShape());
            }

            // Resets to a default one-unit stroke so the thicker border width does not carry into
            // the text and symbols.
            g2.setStroke(new BasicStroke());
            g2.setFont(font);
            g2.setColor(front);

            float pad_x = (float) boundsShape.getX() + DIM_PADDING.left;
            float pad_y = (float) (boundsShape.getY() + DIM_PADDING.top);

            designer.nodeText.draw(g2, pad_x, pad_y);

            g2.setColor(front);
            // Both symbol calls receive the box's top and bottom y in local coordinates, which
            // equal the shape's y and y plus height.
            drawExpansionSymbols(getLocalPrefs(), node, border,
                    -yoffset - DIM_PADDING.top,
                    -yoffset - DIM_PADDING.top + (float) boundsShape.getHeight());

            drawLeafSymbols(getLocalPrefs(), node,
                                -yoffset - DIM_PADDING.top,
                                -yoffset - DIM_PADDING.top + (float) boundsShape.getHeight());

            g2.translate(-loc.getX(), -loc.getY());

        }

        @Override
        public void drawShadow(final CFNode node) {
            // Skips the same nodes that draw skips, so no shadow appears under an undrawn node.
            // The translate pair keeps the shadow in node-local coordinates.
            if (node.getFilterState() == VisualFilterState.HIDDEN ||
                node.getState() == VisualState.DELETED) {
                return;
            }
            final Point2D loc = node.getLocation2D();
            g2.translate(loc.getX(), loc.getY());
            drawDropShadow(getLocalPrefs(), node.getDesigner().getShape(), DIM_CORNER);
            g2.translate(-loc.getX(), -loc.getY());
        }

    }

}
