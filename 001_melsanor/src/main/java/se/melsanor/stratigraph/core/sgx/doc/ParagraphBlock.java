package se.melsanor.stratigraph.core.sgx.doc;

import java.awt.Insets;
import java.util.LinkedList;
import java.util.List;

import se.melsanor.stratigraph.core.datatype.Align;

/**
 * Block holding a number of {@link InlineBlock}s, organized in a lines and
 * aligned accordingly.
 */
public final class ParagraphBlock extends InlineBoxBlock {
	private final Align align;

	public ParagraphBlock(Insets insets, Align align) {
		super(insets);
		this.align = align;
	}

	/**
	 * Lays the inline blocks out in lines no wider than maxWidth minus the left and right insets.
	 * Sets width to the widest line and height to the sum of line heights, where each line is as
	 * tall as its tallest block.
	 */
	public void format(float maxWidth) {
		// Total area available
		float maxW = maxWidth - (insets.left + insets.right);
		// Current (used) height on block
		float y = 0;

		List<List<InlineBlock>> lines = new LinkedList<List<InlineBlock>>();

		{// format and ditribute inlines on lines
			List<InlineBlock> line = new LinkedList<InlineBlock>();
			// The current line width
			float lw = 0;
			// Current presumed content ended with newline
			boolean ended = true;

			for (InlineBlock b : blocks) {
				// Get its unbounded size
				b.format();
				float bw = b.getWidth();
				// If too long...
				if ((lw + bw) > maxW) {
					trimTrailingSpaces(line);
					lines.add(line);
					line = new LinkedList<InlineBlock>();
					lw = 0;
					ended = true;
				}
				// Skip any leading, content-free line whitespace (spaces,
				// newlines) but not tabs or formats
				ended = ended
						&& (bw <= 0 || b instanceof BlankBlock);
				if (ended && b instanceof BlankBlock) {
					// Skip
					continue;
				}
				line.add(b);
				lw += bw;
			}
			trimTrailingSpaces(line);
			lines.add(line);
		}

		// Total max
		float sw = 0;
		// Number of lines formatted
		int lN = 1;

		for (List<InlineBlock> line : lines) {
			// Line max y
			float ly = 0;
			// Line width
			float lw = 0;
			// (Justification) Space filler
			float space = 0;
			// Number of blanks
			int bN = 0;
			
			// Loop to gather dimension and alignment data 
			for(InlineBlock b : line) {
				float w0 = b.getWidth();
				// Accumulate
				lw += w0;
				if(b instanceof BlankBlock) {
					// Increase whitespace counter
					bN += 1;
				}
				// Measure height
				ly = Math.max(b.getHeight(), ly);
			}
			
			float sX = 0; // Left (default)
			
			
			switch(align) {
			case RIGHT:
				sX = maxW - lw;
				break;
			case CENTER:
				sX = (maxW - lw) /2;
				break;
			case JUSTIFY:
				sX = 0; // Left
				// Free width is shared evenly among the blanks. For example, 30 units left over
				// and 3 blanks give 10 extra units per blank.
				space = (maxW - lw) / bN;
				break;
			default:
			case LEFT:
				sX = 0;
				break;
			}

			// Current x on line, starting at the aligned offset
			float lx = sX;

			// Loop to position the blocks on the line
			for (InlineBlock b : line) {
				float w0 = b.getWidth();
				float h0 = b.getHeight();
				// Set block bounds location in dx, dy
				// Middle alignment
				b.dx = lx;
				// Centres the block vertically in its line. For example, a line 20 high and a
				// block 12 high give dy = y + 4.
				b.dy = y + (ly - h0) / 2;
				// Add to line x-measure
				lx += w0;
				// Justification space is added after blanks on every line except the last, so the
				// last line keeps its natural spacing.
				if (lN != lines.size() && b instanceof BlankBlock) {
					lx += space;
				}
				
			}
			// Add to total y-measure
			y += ly;
			
			++lN;
			// Measure max-width of all line widths used
			sw = Math.max(sw, lw);
		}
		
		this.width = sw;
		this.height = y;
	}

	public Align getAlignment() {
		return align;
	}
}
