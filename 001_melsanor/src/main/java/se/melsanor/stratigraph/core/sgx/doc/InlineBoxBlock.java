package se.melsanor.stratigraph.core.sgx.doc;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.util.List;

/**
 * Inline box block.
 */
public class InlineBoxBlock extends ContainerBlock<InlineBlock> {

    /**
     * Adjusts list <code>list</code> to trim blocks from the end while the
     * last blocks are empty space, and the space character.
     * @param list Inline blocks.
     */
    protected static void trimTrailingSpaces(List<InlineBlock> list) {

        // Walks back from the end, removing BlankBlocks and stepping over zero-width blocks such
        // as attribute blocks, which are kept. Stops at the first visible non-blank block.
        boolean srs = true; // space right side
        for (int i = list.size() - 1; 0 <= i && srs; --i) {

            InlineBlock block = list.get(i);

            boolean iss = block instanceof BlankBlock;
            boolean ise = block.getWidth() > 0.0f;
            srs = srs && (iss || !ise);

            if (iss) {
                list.remove(i);
            }
        }
    }

    /**
     * Insets.
     */
    protected final Insets insets;

    /**
     *
     * @param insets Insets.
     */
    public InlineBoxBlock(Insets insets) {
        this.insets = insets;
    }

    /**
     * Lays all blocks out on one line. Each dx is the sum of the widths before it.
     */
    public void format() {

        float x = 0.0f;
        float h = 0.0f;

        for (InlineBlock t : blocks) {

            t.format();

            t.setDx(x);
            h = Math.max(h, t.getHeight());
            x += t.getWidth();
        }

        this.width = x;
        this.height = h;

        for (InlineBlock t : blocks) {
            // Centres each block vertically, for example a line height of 24 and a block height of
            // 12 give a dy of 6.
            t.setDy((this.height - t.getHeight()) * 0.5f);
        }
    }

    @Override
    public float getHeight() {
        // The stored height and width exclude the insets; the insets are added only here.
        return height + insets.bottom + insets.top;
    }

    @Override
    public float getWidth() {
        return width + insets.left + insets.right;
    }

    @Override
    public void print(Graphics2D g2d, float x, float y) {
        for (InlineBlock b : blocks) {
            b.print(g2d, x + insets.left, y + insets.top);
        }
    }

    /**
     * Removes trailing spaces from this block.
     */
    public void trimTrailingSpaces() {
        trimTrailingSpaces(blocks);
    }

}
