package se.melsanor.stratigraph.core.sgx;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import se.melsanor.stratigraph.core.datatype.Align;
import se.melsanor.stratigraph.core.sgx.doc.InlineBlock;
import se.melsanor.stratigraph.core.sgx.doc.InlineBoxBlock;
import se.melsanor.stratigraph.core.sgx.doc.StringBlock;
import se.melsanor.stratigraph.core.util.ImageFetcher;

final class MatrixBlock extends InlineBlock {

	/**
	 * Cell filling
	 */
	public static enum Filling {
		DIAGONAL, GRID, NONE, SOLID
	}

	/**
	 * Matrix frame styles.
	 */
	public static enum Frame {
		BRACKETS, FRAME, NONE
	}

	private static final BufferedImage imgDiag;

	private static final BufferedImage imgGrid;

	// Filling textures
	static {
		final Image[] im = ImageFetcher.fetchAll(0,
				"se/melsanor/stratigraph/lib/images/fillings/grid.png",
				"se/melsanor/stratigraph/lib/images/fillings/diagonal.png");
		ImageFetcher.waitFor(0);
		// Load and convert to buffered images
		imgGrid = ImageFetcher.createBuffered(im[0], 9, 9,
				BufferedImage.TYPE_INT_ARGB_PRE);
		imgDiag = ImageFetcher.createBuffered(im[1], 10, 10,
				BufferedImage.TYPE_INT_ARGB_PRE);
	}

	/**
	 * A standard matrix layout unit size, the default is 80 points.
	 */
	private static final float UNIT = 80f;

	/**
	 * The size of a column.
	 */
	private final float[] colWidth;

	/**
	 * Labels for columns.
	 */
	private final StringBlock[] colLabel;

	/**
	 * The contents of all cells.
	 */
	private final Data[][] data;

	/**
	 * The type of frame to be drawn around the table.
	 */
	private final Frame frame;

	/**
	 * The frame.
	 */
	private final GeneralPath framePath = new GeneralPath();

	/**
	 * The height of this matrix. This field is valid after a call to format.
	 */
	private float height;

	/**
	 * The size of a row.
	 */
	private final float[] rowHeight;

	/**
	 * Labels for rows.
	 */
	private final StringBlock[] rowLabel;

	/**
	 * The width of this matrix. This field is valid after a call to format.
	 */
	private float width;

	protected final Insets insets;

	int col;

	int row;

	/**
	 * Creates a new matrix block.
	 * 
	 * @param insets
	 *            The insets.
	 * @param frame
	 *            The frame style.
	 * @param rows
	 *            The number of rows.
	 * @param cols
	 *            The number of columns.
	 */
	public MatrixBlock(Insets insets, Frame frame, int rows, int cols) {
		this.frame = frame;
		this.insets = insets;
		// Create matrix and label elements
		this.data = new Data[rows][cols];
		this.rowLabel = new StringBlock[rows];
		this.colLabel = new StringBlock[cols];
		// Create matrix row and width collections
		this.rowHeight = new float[rows];
		this.colWidth = new float[cols];
	}

	@Override
	public void format() {

		final float[] h = new float[this.rowHeight.length];
		final float[] w = new float[this.colWidth.length];

		// Maximum size of the label column and the label row
		float rw = 0;
		float rh = 0;
		// Space used by the frame
		float fw = 0;
		float fh = 0;

		// Offset of the cell area
		float dx = 0, dy = 0;

		switch (this.frame) {
		case BRACKETS:
			fw = 2;
			fh = 2;
			break;
		case FRAME:
			fw = 1;
			fh = 1;
			break;
		case NONE:
		default:
			break;
		}

		// Format the column labels
		for (int i = 0; i < this.colLabel.length; i++) {
			if (this.colLabel[i] != null) {
				this.colLabel[i].format();
				rh = Math.max(rh, this.colLabel[i].getHeight());
				w[i] = Math.max(this.colWidth[i], this.colLabel[i].getWidth());
			} else {
				w[i] = this.colWidth[i];
			}
		}
		// Add label row height, frame and space below column labels
		dy += rh + (fh + (rh > 0 ? 2 : 0));

		// Format row labels
		for (int i = 0; i < this.rowLabel.length; i++) {
			if (this.rowLabel[i] != null) {
				this.rowLabel[i].format();
				rw = Math.max(rw, this.rowLabel[i].getWidth());
				h[i] = Math.max(this.rowHeight[i], this.rowLabel[i].getHeight());
			} else {
				h[i] = this.rowHeight[i];
			}
		}
		// Add label column width, frame and space after row labels
		dx += rw + (fw + (rw > 0 ? 2 : 0));

		// Matrix cells and row height
		for (int i = 0; i < h.length; i++) {
			for (int j = 0; j < w.length; j++) {
				if (this.data[i][j] != null && this.data[i][j].block != null) {
					this.data[i][j].block.format();
					w[j] = Math.max(w[j], this.data[i][j].block.getWidth());
					h[i] = Math.max(h[i], this.data[i][j].block.getHeight());
				}
			}
		}

		// Total width and height of the cells
		float gw = 0, gh = 0;
		float ox = dx;
		float oy = dy;
		rh = 0;

		// Distribute column widths
		for (int i = 0; i < this.colLabel.length; i++) {
			if (this.colLabel[i] != null) {
				colLabel[i].setDx(ox + (w[i] - this.colLabel[i].getWidth()) / 2);
				this.colLabel[i]
						.setDy(oy - 2 - rh - this.colLabel[i].getHeight());
			}
			ox += w[i];
			gw += w[i];
		}
		// Reset dx
		ox = 0;
		// Distribute row heights
		for (int i = 0; i < this.rowLabel.length; i++) {
			if (this.rowLabel[i] != null) {
				this.rowLabel[i].setDx(ox);
				this.rowLabel[i]
						.setDy(oy + (h[i] - this.rowLabel[i].getHeight()) / 2);
			}
			oy += h[i];
			// Add row height
			gh += h[i];
		}

		// Reset offsets to the cell area
		ox = dx;
		oy = dy;
		// Layout table cells and filters
		for (int i = 0; i < h.length; i++) {
			float x = dx;
			for (int j = 0; j < w.length; j++) {
				final Data cell = this.data[i][j];
				if (cell != null) {
					// Position cell content
					if (cell.block != null) {
						// Align the row horizontally
						float hx = 0;
						switch (cell.align) {
						// Implicit LEFT
						case CENTER:
							hx = (w[j] - cell.block.getWidth()) / 2;
							break;
						case RIGHT:
							hx = w[j] - cell.block.getWidth();
							break;
						default:
							break;
						}
						cell.dx = x + hx;
						// Align the row vertically
						cell.dy = oy + (h[i] - cell.block.getHeight()) / 2;
					}
					// Position shapes
					if (cell.filling != null && cell.filling != Filling.NONE) {
						// A cell fill pattern is set
						final GeneralPath path = new GeneralPath();
						// The bounding box
						path.append(
								new Rectangle2D.Float(x, oy, w[j], h[i]),
								false);
						// Clip area
						if (cell.block != null) {
							// Enable clipping
							path.setWindingRule(GeneralPath.WIND_EVEN_ODD);
							// Shape a clear zone for text
							path.append(new Rectangle2D.Float(cell.dx - 2,
									cell.dy - 2, cell.block.getWidth() + 4,
									cell.block.getHeight() + 4), false);
						}
						cell.shape = path;
					}
				}
				x += w[j];
			}
			oy += h[i];
		}

		// Draw frame
		switch (this.frame) {
		case NONE:
			break;
		case BRACKETS:
			// Draw left
			framePath.moveTo(ox + 3, dy - 2);
			framePath.lineTo(ox - 2, dy - 2);
			framePath.lineTo(ox - 2, dy + gh + 2);
			framePath.lineTo(ox + 3, dy + gh + 2);
			// Draw right
			framePath.moveTo(ox + gw - 3, dy - 2);
			framePath.lineTo(ox + gw + 2, dy - 2);
			framePath.lineTo(ox + gw + 2, dy + gh + 2);
			framePath.lineTo(ox + gw - 3, dy + gh + 2);
			break;
		case FRAME:
			// Draw border
			framePath.moveTo(ox, dy);
			framePath.lineTo(ox + gw, dy);
			framePath.lineTo(ox + gw, dy + gh);
			framePath.lineTo(ox, dy + gh);
			framePath.lineTo(ox, dy);
			// Draw vertical lines
			float x = ox;
			float y = dy;
			for (int j = 0; j < w.length - 1; j++) {
				x += w[j];
				framePath.moveTo(x, y);
				framePath.lineTo(x, y + gh);
			}
			// Draw horizontal lines
			x = ox;
			for (int i = 0; i < h.length - 1; i++) {
				y += h[i];
				framePath.moveTo(x, y);
				framePath.lineTo(x + gw, y);
			}
			break;
		}

		// Store the total table dimensions
		this.height = gh + dy + fh;
		this.width = gw + dx + fw;
	}

	@Override
	public float getHeight() {
		return this.height + this.insets.top + this.insets.bottom;
	}

	@Override
	public float getWidth() {
		return this.width + this.insets.left + this.insets.right;
	}

	@Override
	public void print(Graphics2D g, float x, float y) {
		final float ox = x + (dx + insets.left);
		final float oy = y + (dy + insets.top);
		// Render column labels
		for (int i = 0; i < this.colLabel.length; i++) {
			if (this.colLabel[i] != null) {
				this.colLabel[i].print(g, ox, oy);
			}
		}
		// Render row labels
		for (int i = 0; i < this.rowLabel.length; i++) {
			if (this.rowLabel[i] != null) {
				this.rowLabel[i].print(g, ox, oy);
			}
		}
		// Render cells
		for (int i = 0; i < this.rowHeight.length; i++) {
			for (int j = 0; j < this.colWidth.length; j++) {
				final Data d = this.data[i][j];
				// Render filtering
				if (d != null && d.shape != null) {
					final Paint old = g.getPaint();
					// Default drawing filter
					Paint filter = old;
					// Set filter type
					switch (d.filling) {
					case SOLID:
						// Implicit color
						break;
					case NONE:
						// Never reach this
						break;
					case DIAGONAL:
						filter = new TexturePaint(imgDiag, new Rectangle2D.Float(
								0, 0, 10, 10));
						break;
					case GRID:
						filter = new TexturePaint(imgGrid, new Rectangle2D.Float(
								0, 0, 9, 9));
						break;
					}
					g.setPaint(filter);
					// Make relative
					g.translate(ox, oy);
					g.fill(d.shape);
					// Back to default
					g.translate(-ox, -oy);
					g.setPaint(old);
				}
				// Render text
				if (d != null && d.block != null) {
					d.block.print(g, ox + d.dx, oy + d.dy);
				}
			}
		}
		// Render the frame
		g.translate(ox, oy);
		g.draw(this.framePath);
		g.translate(-ox, -oy);
	}

	/**
	 * Sets a column label.
	 * 
	 * @param col
	 *            The column index.
	 * @param label
	 *            The label.
	 */
	public void setColLabel(int col, StringBlock label) {
		this.colLabel[col] = label;
	}

	/**
	 * Sets a matrix cell content.
	 * 
	 * @param row
	 *            The row index.
	 * @param col
	 *            The column index.
	 * @param block
	 *            The content.
	 */
	void addData(int row, int col, InlineBoxBlock block) {
		if (this.data[row][col] == null) {
			this.data[row][col] = new Data();
		}
		this.data[row][col].block = block;
	}

	/**
	 * Sets the alignment for a matrix cell.
	 * 
	 * @param row
	 *            The row index.
	 * @param col
	 *            The column index.
	 * @param align
	 *            The alignment.
	 */
	void setAlign(int row, int col, Align align) {
		if (this.data[row][col] == null) {
			this.data[row][col] = new Data();
		}
		this.data[row][col].align = align;
	}

	/**
	 * Sets a column width.
	 * 
	 * @param col
	 *            The column index.
	 * @param percent
	 *            The width in percent.
	 */
	void setColWidth(int col, float percent) {
		this.colWidth[col] = (UNIT * percent) / 100;
	}

	/**
	 * Sets the filling style for a matrix cell.
	 * 
	 * @param row
	 *            The row index.
	 * @param col
	 *            The column index.
	 * @param filter
	 *            The filter.
	 */
	void setFilling(int row, int col, Filling filter) {
		if (this.data[row][col] == null) {
			this.data[row][col] = new Data();
		}
		this.data[row][col].filling = filter;
	}

	/**
	 * Sets a row height.
	 * 
	 * @param row
	 *            The row index.
	 * @param percent
	 *            The height in percent.
	 */
	void setRowHeight(int row, float percent) {
		this.rowHeight[row] = (UNIT * percent) / 100;
	}

	/**
	 * Sets a row label.
	 * 
	 * @param row
	 *            The row index.
	 * @param block
	 *            The label.
	 */
	void setRowLabel(int row, StringBlock block) {
		this.rowLabel[row] = block;
	}

	/**
	 * The matrix data cell.
	 */
	private static class Data {

		/**
		 * The horizontal alignment of the cell content.
		 */
		Align align = null;
		/**
		 * The text box.
		 */
		InlineBoxBlock block;
		/**
		 * The relative dx position in the parent block.
		 */
		float dx;
		/**
		 * The relative dy position in the parent block.
		 */
		float dy;
		/**
		 * The filling style of the cell.
		 */
		Filling filling = null;
		/**
		 * The filling shape. If <code>null</code> no filling is drawn.
		 */
		Shape shape = null;

	}
}
