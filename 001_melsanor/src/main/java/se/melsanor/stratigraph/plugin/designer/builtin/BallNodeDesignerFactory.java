/*
 * Draws structure nodes of a graph as round balls and supplies the geometry that layout and edge
 * routing use. The factory returns a BallNodeDesigner for each CFStructureNode and a
 * DefaultEdgeNodeDesigner for any other node. The designer fixes a circle of radius 26 and a start
 * ring of radius 31, and it keeps the node's level sized to fit. The painter chooses border,
 * stroke width, fill and a tinted ball image, first from the filter state and then from the
 * selection state. It then draws either a flat filled circle or the image with shadowed text,
 * using tinted images that getImage builds once per color and caches in the factory.
 */
package se.melsanor.stratigraph.plugin.designer.builtin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.FilteredImageSource;
import java.util.Hashtable;
import java.util.Map;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.plugin.DesignerFactory;
import se.melsanor.stratigraph.core.plugin.DesignerSignature;
import se.melsanor.stratigraph.core.plugin.NodeDesignerFactory;
import se.melsanor.stratigraph.core.util.ImageFetcher;
import se.melsanor.stratigraph.core.util.RGBAdjustFilter;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.TextDrawer;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;
import se.melsanor.stratigraph.core.util.WindowID;

public final class BallNodeDesignerFactory extends NodeDesignerFactory {
    private static final Stroke stroke = new BasicStroke(2.0f);
    private final Image nodeImage;
    /**
     * Holds one scaled, tinted copy of the base image for each color passed to getImage; entries
     * are only added, never removed.
     */
    private Map<Color, Image> nodeImages = new Hashtable<Color, Image>();
    private final Font fNodeID;

    private static final float NODE_RADIUS = 26f;
    private static final float START_RADIUS = 31f;

    public BallNodeDesignerFactory(WindowID winID,
            DesignerSignature signature) {
        super(winID, signature);

        nodeImage = ImageFetcher.fetch(0,
                "se/melsanor/stratigraph/lib/images/node/node.png");
        // Waits on id 0, the same id the base image was queued under, before the constructor
        // returns and getImage can filter its source.
        ImageFetcher.waitFor(0);
        fNodeID = new Font("san-serif", Font.BOLD, 20);
    }

    /**
     * Only structure nodes get the ball designer, which is why the designer and painter below can
     * cast node to CFStructureNode.
     */
    public DesignerFactory.Designer createDesigner(CFNode node) {
        if (node instanceof CFStructureNode) {
            return new BallNodeDesigner(node);
        }
        return new DefaultEdgeNodeDesigner(node);
    }

    /**
     * Scales the base image to Math.round(2 * 26) = 52 pixels square, then tints it by per-channel
     * factors derived from the color; results are cached by color.
     */
    private Image getImage(Color color) {
        if (nodeImages.containsKey(color)) {
            return nodeImages.get(color);
        }

        Toolkit tk = Toolkit.getDefaultToolkit();
        int size = Math.round(2 * NODE_RADIUS);
        AreaAveragingScaleFilter sf = new AreaAveragingScaleFilter(size, size);
        Image scaled = tk.createImage(
                new FilteredImageSource(nodeImage.getSource(), sf));

        // base is a weighted brightness in 0..1, and each factor is the channel's ratio to it
        // minus 1. A gray color such as (128,128,128) gives base 128/255, so all factors are 0.
        // Pure red (255,0,0) gives base 0.11, so r ≈ 8.09 and g = b = -1. For black, base is 0 and
        // each factor is 0/0, which is NaN in float arithmetic.
        float base = (.3f * color.getBlue() + .59f * color.getGreen()
                + .11f * color.getRed()) / 255f;
        float r = color.getRed()
                / (255f * base) - 1;
        float g = color.getGreen() / (255f * base) - 1;
        float b = color.getBlue() / (255f * base) - 1;
        RGBAdjustFilter gf = new RGBAdjustFilter(r, g, b);
        Image gradient = tk.createImage(
                new FilteredImageSource(scaled.getSource(), gf));

        // The tinted image is queued and waited for under id 0 so it is ready before it is cached;
        // the intermediate scaled image is flushed afterwards because only the tinted one is kept.
        ImageFetcher.add(0, gradient);
        ImageFetcher.waitFor(0);
        scaled.flush();
        nodeImages.put(color, gradient);
        return gradient;
    }

    @Override
    public DesignerFactory.Painter getPainter(Graphics2D g2, PaintPreferences pp) {
        return new BallNodePainter(g2, pp);
    }

    /**
     * This is the designer for the node. It provides the shape of the node.
     */
    private final class BallNodeDesigner extends NodeDesigner {
        /**
         * Width 2 * 31 - 1 = 61 makes the ring span -31 to 30 around the node center; the node
         * circle below likewise spans -26 to 25.
         */
        private final Ellipse2D startShape = new Ellipse2D.Float(-START_RADIUS,
                -START_RADIUS, 2 * START_RADIUS - 1, 2 * START_RADIUS - 1);

        private final Ellipse2D nodeShape = new Ellipse2D.Float(-NODE_RADIUS,
                -NODE_RADIUS, 2 * NODE_RADIUS - 1, 2 * NODE_RADIUS - 1);

        protected BallNodeDesigner(CFNode node) {
            super(node);
        }

        @Override
        public Point2D getConnectionPoint(Point2D from, Point2D to) {
            // Returns the top or bottom point of the circle above the node center: the top when
            // the other end lies higher, otherwise the bottom, including when both are at the same
            // height.
            return new Point2D.Double(from.getX(), from.getY()
                    + (to.getY() < from.getY() ? -NODE_RADIUS : NODE_RADIUS));
        }

        @Override
        public TextFormatterDrawer formatNodePopup() {
            // The popup shows the math string on one line and the eigenvalues on the next,
            // formatted in the parameter notation chosen in this window's local preferences.
            CFStructureNode tn = (CFStructureNode) node;
            Text text = new Text(tn.getMathString().toString());
            text.setWordSeparator(Text.Separator.NONE);
            text.addLineBreak();
            ParamNotation pn = PreferenceManager.local(getWinID()).graph.paramNotation
                    .get();
            text.append(tn.getStructure().toEigenvalueString(pn));

            return new TextDrawer(text);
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
            // Returns 51, the diameter minus one, matching the ellipse bounds above.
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
            // The level is resized to a 26 offset and 52 height only when either differs, so the
            // level's designer is invalidated just once rather than on every update.
            if (node.getLevel().getDY() != NODE_RADIUS
                    || node.getLevel().getH() != 2 * NODE_RADIUS) {
                node.getLevel().setDY(NODE_RADIUS);
                node.getLevel().setH(2 * NODE_RADIUS);
                node.getLevel().getDesigner().invalidate();
            }
        }
    }

    /**
     * This is the painter that draws the node structure: the inner shape, text
     * and so fort. For the actual boundary of the shape see
     * BallNodeDesigner.getShape().
     */
    private final class BallNodePainter extends NodePainter {
        /**
         * Ascent of "0" in the node font, used to set the level number's baseline below the index.
         */
        private final float hFont;

        public BallNodePainter(Graphics2D g2, PaintPreferences pp) {
            super(g2, pp);
            hFont = fNodeID.getLineMetrics("0", g2.getFontRenderContext())
                    .getAscent();
        }

        @Override
        protected void draw(CFStructureNode<?> snode, Point2D pp) {
            // Defaults: a 1-pixel border, background fill and inverse text color. The filter-state
            // switch may override these, and the selection-state switch is applied after it and
            // can override them again.
            float sw = 1f; // stroke width
            Color border = prefs.getColor("color.NodeDefaultBorder");
            Color bg = prefs.getColor("color.Background");
            Image img;
            Color front = prefs.getColor("color.InvText");

            switch (snode.getFilterState()) {
            case MARKED:
                border = prefs.getColor("color.NodeMarkedBorder");
                bg = snode.getFilterMarkColor();
                if (bg == null) {
                    img = getImage(prefs.getColor("color.NodeMarkedFront"));
                } else {
                    img = getImage(bg);
                }
                break;
            case GRAYED: // draw a gray node and fill it with the gray color
                border = prefs.getColor("color.NodeGrayedBorder");
                bg = prefs.getColor("color.NodeGrayedBackground");
                img = getImage(prefs.getColor("color.NodeGrayedBackground"));
                if (prefs.getBoolean("draw.Simplified"))
                    front = prefs.getColor("color.NodeGrayedFront");
                break;
            case SHOW:
            case SHOWONLY:
            case NORMAL:
                img = getImage(prefs.getColor("color.NodeDefaultFront"));
                break;
            case HIDDEN:
                // Hidden nodes return before any translation, so nothing needs undoing.
                return;
            default:
                img = getImage(prefs.getColor("color.NodeDefaultFront"));
                break;
            }

            switch (snode.getState()) {
            case ACTIVE:
                border = prefs.getColor("color.NodeActiveBorder");
                sw = 3f;
                if (getLocalPrefs().graph.highlightSelected.get()) {
                    img = getImage(prefs.getColor("color.NodeMarkedBackground"));
                    front = prefs.getColor("color.NodeActiveFront");
                } else {
                    // Only unfiltered nodes take the active image, so marked or grayed nodes keep
                    // their filter tint while active.
                    switch (snode.getFilterState()) {
                    case NORMAL:
                        img = getImage(prefs.getColor("color.NodeActiveFront"));
                        break;
                    default:
                        break;
                    }
                }
                break;
            case PARENT:
            case CHILD:
                border = prefs.getColor("color.NodeNeighbourBorder");
                sw = 3f;
                switch (snode.getFilterState()) {
                case NORMAL:
                    img = getImage(prefs.getColor("color.NodeNeighbourFront"));
                    break;
                default:
                    break;
                }
                break;
            case SELECTED:
                border = prefs.getColor("color.NodeSelectedBorder");
                sw = 3f;
                if (getLocalPrefs().graph.highlightSelected.get()) {
                    img = getImage(prefs.getColor("color.NodeMarkedBackground"));
                }
                break;
            case DELETED:
                // Deleted nodes also return before the translation.
                return;
            }

            // Width is 1 by default and 3 for active, parent, child and selected nodes; it is used
            // only for the outline and start ring.
            BasicStroke bs = new BasicStroke(sw);

            // Drawing happens in a frame centered on the node; the same rounded offsets are
            // subtracted at the end so the transform is restored exactly.
            g2.translate(Math.round(pp.getX()), Math.round(pp.getY()));
            String index = Integer.toString(snode.getIndex());
            String level = Integer.toString(snode.getLevel().level);

            FontMetrics fm = g2.getFontMetrics(fNodeID);

            BallNodeDesigner designer = (BallNodeDesigner) snode.getDesigner();
            Shape shape = designer.getShape();

            g2.setStroke(stroke);
            if (prefs.getBoolean("draw.Simplified")) {
                g2.setColor(bg);
                g2.fill(shape);
                g2.setFont(fNodeID);
                g2.setColor(front);
                // Both lines are centered horizontally by half their width; the index baseline
                // sits just above the center and the level baseline hFont - 4 below it.
                g2.drawString(index, -fm.stringWidth(index) / 2f, -1);
                g2.drawString(level, -fm.stringWidth(level) / 2f, hFont - 4);
                g2.setColor(border);
                g2.setStroke(bs);
                g2.draw(shape);
            } else {
                // The 52-pixel image is placed with its top-left corner at (-26, -26) so it covers
                // the circle.
                g2.drawImage(img, -((int) NODE_RADIUS), -((int) NODE_RADIUS),
                        ImageFetcher.getImageObserver());
                g2.setFont(fNodeID);
                // The shadow text is drawn first, 2 pixels right and 1 to 2 pixels lower than the
                // front text that is drawn over it.
                g2.setColor(prefs.getColor("color.Shadow"));
                g2.drawString(index, -fm.stringWidth(index) / 2f + 1, 0);
                g2.drawString(level, -fm.stringWidth(level) / 2f + 1,
                        hFont - 2);
                g2.setColor(front);
                g2.drawString(index, -fm.stringWidth(index) / 2f - 1, -1);
                g2.drawString(level, -fm.stringWidth(level) / 2f - 1, hFont - 4);
                g2.setColor(border);
                g2.setStroke(bs);
                g2.draw(shape);
            }

            // The start ring appears only when the node is a start node and both the painter
            // preference and the window's markStartNode setting are on; it uses the border color
            // and the current stroke width.
            if (snode.isStartNode() && prefs.getBoolean("decorate.StartNode")
                    && PreferenceManager.local(getWinID()).graph.markStartNode.get()) {
                g2.setColor(border);
                g2.draw(designer.getStartShape());
            }
            // Resets to a default stroke before the symbols are drawn, so they do not inherit the
            // 1- or 3-pixel border width.
            g2.setStroke(new BasicStroke());

            // The symbols are placed using the radius offsets from the node center, before the
            // translation is undone.
            drawExpansionSymbols(getLocalPrefs(), snode, border, -NODE_RADIUS,
                    NODE_RADIUS);

            drawLeafSymbols(getLocalPrefs(), snode, -NODE_RADIUS, NODE_RADIUS);
            g2.translate(-Math.round(pp.getX()), -Math.round(pp.getY()));
        }

        @Override
        public void drawShadow(CFNode node) {
            // Skips the same hidden and deleted nodes that draw skips, so no shadow appears
            // without a node.
            if (node.getFilterState() == VisualFilterState.HIDDEN || node.isDeleted())
                return;
            Point2D pp = node.getLocation2D();

            g2.translate(Math.round(pp.getX()), Math.round(pp.getY()));

            drawDropShadow(getLocalPrefs(), node.getDesigner().getShape(), 5);

            g2.translate(-Math.round(pp.getX()), -Math.round(pp.getY()));

        }

    }
}
