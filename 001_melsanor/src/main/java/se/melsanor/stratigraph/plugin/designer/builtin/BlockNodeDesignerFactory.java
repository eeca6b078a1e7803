package se.melsanor.stratigraph.plugin.designer.builtin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.plugin.DesignerFactory;
import se.melsanor.stratigraph.core.plugin.DesignerSignature;
import se.melsanor.stratigraph.core.plugin.NodeDesignerFactory;
import se.melsanor.stratigraph.core.structure.BlockIndices;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.MatrixSize;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.TextDrawer;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;
import se.melsanor.stratigraph.core.util.WindowID;

public final class BlockNodeDesignerFactory extends NodeDesignerFactory {

	/** Half the height of <tt>CFNode</tt>s drawn by this factory. */
	private static final float NODE_HEIGHT = 26.0f;	
	
	/**
	 * The default distance of the dimension decoration line to the rectangle.
	 */
	public static final float DIM_DIST_STARTSHAPE = 5.0f;

	public BlockNodeDesignerFactory(WindowID id, DesignerSignature signature) {
		super(id, signature);
	}

	@Override
	public DesignerFactory.Designer createDesigner(CFNode node) {
		// Only structure nodes get the block grid; every other node is given the default edge
		// designer.
		if (node instanceof CFStructureNode) {
			return new BlockNodeDesigner(node);
		}
		else return new DefaultEdgeNodeDesigner(node);
	}

	@Override
	public DesignerFactory.Painter getPainter(Graphics2D d, PaintPreferences preferences) {
		return new BlockNodePainter(d, preferences);
	}

	// Subclasses

	/**
	 * The designer of block nodes.
	 */
	private final class BlockNodeDesigner extends NodeDesigner {

		/** The rectangle of this node. */
		private final Rectangle2D rect = new Rectangle2D.Float(-NODE_HEIGHT, -NODE_HEIGHT, NODE_HEIGHT * 2, NODE_HEIGHT * 2);
		
		/** The dimension indication rectangle for start nodes. */
		private final Rectangle2D startShape = new Rectangle2D.Float(-NODE_HEIGHT - DIM_DIST_STARTSHAPE,
				-NODE_HEIGHT - DIM_DIST_STARTSHAPE, (NODE_HEIGHT + DIM_DIST_STARTSHAPE) * 2,
				(NODE_HEIGHT + DIM_DIST_STARTSHAPE) * 2);
		
		/** Length of each block in this node's structure. */
		private float blockSize = NODE_HEIGHT;

		
		private BlockNodeDesigner(final CFNode node) {
			super(node);
			MatrixSize size = ((CFStructureNode<?>)node).getStructure().size();
			// Each block is square, and m blocks fill the full node height. For example, m = 4
			// gives 52 / 4 = 13 per block, and n = 6 then gives a width of 78.
			blockSize = NODE_HEIGHT * 2 / size.getm();
			float w = size.getn() * blockSize;
			if (rect.getWidth() != w) {
				// The node keeps a height of 2 * NODE_HEIGHT and is re-centred horizontally on the
				// origin, so x runs from -w/2 to w/2 (-39 to 39 for a width of 78).
				rect.setRect(-w / 2, rect.getY(), w, NODE_HEIGHT * 2);
			}
		}

		@Override
		public TextFormatterDrawer formatNodePopup() {
			CFStructureNode<?> casted_node = (CFStructureNode<?>) node;
			final Text text = new Text(casted_node.getMathString().toString());
			text.setWordSeparator(Text.Separator.NONE);
			// Format the text
			text.addLineBreak();
			final ParamNotation paramNotation = PreferenceManager.local(BlockNodeDesignerFactory.this.getWinID()).graph.paramNotation.get();
			text.append(casted_node.getStructure().toEigenvalueString(paramNotation));

			return new TextDrawer(text);
		}

		@Override
		public Point2D getConnectionPoint(Point2D node, Point2D point) {
			// The connection point is the centre of the top edge when the other point lies above
			// the node, and otherwise the centre of the bottom edge, including when both have the
			// same y.
			return new Point2D.Float((float) node.getX(), (float) node.getY() + (point.getY() < node.getY() ? -NODE_HEIGHT : NODE_HEIGHT));
		}

		public float getBlockSize() {
			return blockSize;
		}

		@Override
		public Shape getShape() {
			return rect;
		}

		@Override
		public Shape getStartShape() {
			return startShape;
		}

		@Override
		public double getShapeHeight() {
			return rect.getHeight();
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
			if (node.isStartNode()) {
				final float width = (float) rect.getWidth();
				final float height = NODE_HEIGHT * 2;
				final float dd = DIM_DIST_STARTSHAPE * 2.0f;
				// The start shape is the node rectangle grown by DIM_DIST_STARTSHAPE on every
				// side. For example, 78 x 52 becomes 88 x 62.
				startShape.setRect(-(width / 2) - DIM_DIST_STARTSHAPE, rect.getY() - DIM_DIST_STARTSHAPE, width + dd, height + dd);
			}

			// make the level's spacing match this node's height
			if (node.getLevel().getDY() != NODE_HEIGHT || node.getLevel().getH() != 2 * NODE_HEIGHT) {
				node.getLevel().setDY(NODE_HEIGHT);
				node.getLevel().setH(2 * NODE_HEIGHT);
				node.getLevel().getDesigner().invalidate();
			}

		} // end of update()

	} // end of BlockNodeDesigner

	/**
	 * The painter implementation of this factory's drawing.
	 */
	private final class BlockNodePainter extends NodePainter {

		/** Current corner position while drawing the blocks. */
		private final float[] dp = new float[2];

		/** Upper left corner of the block grid. */
		private final float[] dpfrom = new float[2];

		/** Coordinates of the last drawn separator lines. */
		private final float[] dpref = new float[2];

		/** Lower right corner of the block grid. */
		private final float[] dpto = new float[2];

		/** Temp buffer for the horizontal line for the table. */
		private final Line2D tmpHLine = new Line2D.Float();

		/** Temp buffer for the block for the table. */
		private final Rectangle2D tmpRect = new Rectangle2D.Float();

		/** Temp buffer for the vertical line for the table. */
		private final Line2D tmpVLine = new Line2D.Float();

		public BlockNodePainter(Graphics2D d, PaintPreferences preferences) {
			super(d, preferences);
		}

		@Override
		protected void draw(CFStructureNode<?> node, Point2D p) {
			/* Default values */
			Color col1 = prefs.getColor("color.NodeDefaultBorder");
			Color col2 = prefs.getColor("color.NodeDefaultBorder");
			Color col3 = prefs.getColor("color.Background");
			float stroke = 1;

			switch (node.getFilterState()) {
			case MARKED:
				col1 = node.getFilterMarkColor();
				// A node without its own mark colour falls back to the preference colour.
				if (col1 == null)
					col1 = prefs.getColor("color.NodeMarkedFront");
				col2 = prefs.getColor("color.NodeMarkedBorder");
				break;
			case GRAYED:
				col1 = prefs.getColor("color.NodeGrayedFront");
				col2 = prefs.getColor("color.NodeGrayedBorder");
				col3 = prefs.getColor("color.NodeGrayedBackground");
				break;
			case NORMAL:
				break;
			case HIDDEN:
				return;
			default:
				break;
			}

			switch (node.getState()) {
			case ACTIVE:
				stroke = 3;
				col2 = prefs.getColor("color.NodeActiveBorder");
				// A marked or grayed node keeps its filter front colour even while it is active.
				if (node.getFilterState() == VisualFilterState.NORMAL) {
					col1 = prefs.getColor("color.NodeActiveFront");
				}
				if (getLocalPrefs().graph.highlightSelected.get().booleanValue()) {
					col3 = prefs.getColor("color.NodeMarkedFront");
				}
				break;
			case PARENT:
			case CHILD:
				stroke = 3;
				col2 = prefs.getColor("color.NodeNeighbourBorder");
				if (node.getFilterState() == VisualFilterState.NORMAL) {
					col1 = prefs.getColor("color.NodeNeighbourBorder");
				}
				break;
			case SELECTED:
				stroke = 3;
				col2 = prefs.getColor("color.NodeSelectedBorder");
				if (getLocalPrefs().graph.highlightSelected.get().booleanValue()) {
					col3 = prefs.getColor("color.NodeMarkedFront");
				}
				break;
			case NORMAL:
				break;
			case DELETED:
				return;
			default:
				break;
			}

			final BasicStroke str = new BasicStroke(stroke); // outline stroke
			// This assumes the node's designer was created by this factory's createDesigner; any
			// other designer type fails the cast.
			final BlockNodeDesigner designer = (BlockNodeDesigner) node.getDesigner();
			final Rectangle2D rect = (Rectangle2D) designer.getShape();
			final float width = (float) rect.getWidth() / 2;

			// Everything below is drawn relative to the node centre. The early returns for HIDDEN
			// and DELETED happen before this call, so they never leave g2 translated.
			g2.translate(p.getX(), p.getY());
			// fill background
			g2.setColor(col3);
			g2.fill(rect);

			// Fill and draw the block grid
			g2.setColor(col1);
			// All three cursors start at the upper-left corner. Because dpref matches dpfrom here,
			// a separator is never drawn along the outer border.
			dpfrom[0] = dp[0] = dpref[0] = -width;
			dpfrom[1] = dp[1] = dpref[1] = -NODE_HEIGHT;
			dpto[0] = width;
			dpto[1] = NODE_HEIGHT;
			final float blockSize = designer.getBlockSize();
			
			final Structure structure = node.getStructure();
			
			final BlockIndices roIndices = structure.getIndices(BlockType.R);
			if (roIndices != null && roIndices.exists()) {
				// R blocks are walked in reverse order and are each one block wider than tall. The
				// groups are drawn in the order R, Z, regular, N, L, and that order fixes where
				// each group lies along the diagonal.
				printTable(g2, blockSize, roIndices.getSegreBlocks(), 1, 0, false);
				drawLines(g2, prefs);
			}
			
			final BlockIndices nonRoIndices = structure.getIndices(BlockType.Z);
			if (nonRoIndices != null && nonRoIndices.exists()) {
				printTable(g2, blockSize, nonRoIndices.getSegreBlocks(), 0, 0, true);
				drawLines(g2, prefs);
			}			

			for (RegularIndices regularIndices : structure.getRegularIndices()) {
				printTable(g2, blockSize, regularIndices.getSegreBlocks(), 0, 0, true);
				drawLines(g2, prefs);
			}
			
			final BlockIndices irrIndices = structure.getIndices(BlockType.N);
			if (irrIndices != null && irrIndices.exists()) {
				printTable(g2, blockSize, irrIndices.getSegreBlocks(), 0, 0, true);
				drawLines(g2, prefs);
			}
			
			final BlockIndices integratorBlocks = structure.getIndices(BlockType.L);
			if (integratorBlocks != null && integratorBlocks.exists()) {
				// L blocks are each one block taller than wide.
				printTable(g2, blockSize, integratorBlocks.getSegreBlocks(), 0, 1, true);
				drawLines(g2, prefs);
			}

			// Draw border
			g2.setColor(col2);
			g2.setStroke(str);
			g2.draw(rect);
			
			// Draw a node indicator rectangle
			if (node.isStartNode() && prefs.getBoolean("decorate.StartNode") && PreferenceManager.local(BlockNodeDesignerFactory.this.getWinID()).graph.markStartNode.get().booleanValue()) {
				g2.setColor(col1);
				g2.draw(designer.getStartShape());
			}
			// The stroke is reset so the expansion and leaf symbols are drawn thin, whatever
			// outline width was used.
			g2.setStroke(new BasicStroke());

			drawExpansionSymbols(getLocalPrefs(), node, col2, -NODE_HEIGHT, NODE_HEIGHT);
			drawLeafSymbols(getLocalPrefs(), node, -NODE_HEIGHT, NODE_HEIGHT);

			// This must undo the translate above exactly, because g2 is shared with later nodes.
			g2.translate(-p.getX(), -p.getY());
		} // end of draw(CFStructureNode, Point2D)

		private void drawLines(Graphics2D g, PaintPreferences preferences) {
			/* Draw lines only if the x-coordinate is not used */
			if ((dp[0] != dpfrom[0] && dp[0] != dpto[0] && dp[0] != dpref[0])) {
				tmpVLine.setLine(dp[0], dpfrom[1], dp[0], dpto[1]);
				g.draw(tmpVLine);
				dpref[0] = dp[0];
			}
			/* Draw lines only if the y-coordinate is not used */
			if (dp[1] != dpfrom[1] && dp[1] != dpto[1] && dp[1] != dpref[1]) {
				tmpHLine.setLine(dpfrom[0], dp[1], dpto[0], dp[1]);
				g.draw(tmpHLine);
				dpref[1] = dp[1];
			}
		}

		@Override
		public void drawShadow(CFNode node) {
			// Do nothing on hidden or deleted nodes
			if (node.getFilterState() == VisualFilterState.HIDDEN || node.isDeleted())
				return;

			// Set up values
			final Point2D p = node.getLocation2D();
			final Shape shape = node.getDesigner().getShape();
			// Draw shadow
			g2.translate(p.getX(), p.getY());
			drawDropShadow(getLocalPrefs(), shape, DIM_DIST_STARTSHAPE);
			g2.translate(-p.getX(), -p.getY());
		} // end of drawShadow(CFNode)

		/**
		 * Fill the blocks of a matrix projection, starting at the current position <code>dp</code>.
		 * 
		 * @param g2
		 * @param size
		 *            length of one block
		 * @param indices
		 *            block sizes
		 * @param offset1
		 *            added to each block's width
		 * @param offset2
		 *            added to each block's height
		 * @param diagonally
		 *            true = walk the blocks in order, false = in reverse order
		 */
		private void printTable(Graphics2D g2, float size, int[] indices, int offset1, int offset2, boolean diagonally) {
			// The loop tests with != rather than <, so the reverse walk can stop at -1. An empty
			// array runs no iterations in either direction.
			final int start = diagonally ? 0 : indices.length - 1;
			final int end = diagonally ? indices.length : -1;
			final int incr = diagonally ? 1 : -1;
			for (int i = start; i != end; i += incr) {
				final int val = indices[i];
				// The offsets make a block one unit wider or taller than it is long. With size 13,
				// val 2 and offset1 1, the block is 39 wide and 26 high. The corner dp then moves
				// diagonally by both amounts, and the next block starts there.
				final float dpx = (val + offset1) * size;
				final float dpy = (val + offset2) * size;
				tmpRect.setRect(dp[0], dp[1], dpx, dpy);
				g2.fill(tmpRect);
				dp[0] += dpx;
				dp[1] += dpy;
			}
		}

	} // end of BlockNodePainter

}
