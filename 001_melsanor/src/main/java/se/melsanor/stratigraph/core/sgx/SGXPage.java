package se.melsanor.stratigraph.core.sgx;

import java.awt.Graphics2D;
import java.awt.Insets;

import se.melsanor.stratigraph.core.sgx.doc.Block;
import se.melsanor.stratigraph.core.sgx.doc.ContainerBlock;
import se.melsanor.stratigraph.core.sgx.doc.ParagraphBlock;

/**
 * SGX Content blocks that hold a paragraph 
 *
 */
public final class SGXPage extends ContainerBlock<ParagraphBlock> {
    private Insets insets = new Insets(0, 0, 0, 0);

    private String title = "";
    
    /* (non-Javadoc)
     * @see se.melsanor.stratigraph.core.sgx.doc.Block#format(float)
     */
    public void format(final float maxWidth) {
        // The content width excludes the horizontal insets, so a width of 200 with left and right
        // insets of 5 formats each paragraph at 190, and getWidth reports 200 again.
        width  = maxWidth - insets.left - insets.right;
        // The height is rebuilt from zero on every call, so format can be called again after the
        // width or insets change.
        height = 0;
        
        for (ParagraphBlock block : blocks) {
            block.format(width);
            height += block.getHeight();
        }
    }

    /* (non-Javadoc)
     * @see se.melsanor.stratigraph.core.sgx.doc.ContainerBlock#getHeight()
     */
    @Override
    public float getHeight() {
        return height + insets.top + insets.bottom;
    }

    /**
     * @return The title of this page, empty if it has none.
     */
    public String getTitle() {
        return title;
    }

    /* (non-Javadoc)
     * @see se.melsanor.stratigraph.core.sgx.doc.ContainerBlock#getWidth()
     */
    @Override
    public float getWidth() {
        return width + insets.left + insets.right;
    }

    /* (non-Javadoc)
     * @see se.melsanor.stratigraph.core.sgx.doc.Block#print(java.awt.Graphics2D, float, float)
     */
    @Override
    public void print(final Graphics2D g, float x, float y) {
        // Blocks are stacked vertically, each one placed directly below the previous one and
        // offset by the left and top insets.
        for (Block block : blocks) {
            block.print(g, x + insets.left, y + insets.top);
            y += block.getHeight();
        }
    }
    
    /**
     * Set the inset for this SGX page. Insets are used in the left, right, top and bottom position
     * around the blocks in page.
     * @param anInset Insets
     */
    void setInsets(Insets anInset) {
        // Changing the insets has no effect on the width until format is called again.
        this.insets = anInset;
    }

    /**
     * Set the title of this SGX page.
     * @param aTitle String
     */
    void setTitle(String aTitle) {
        this.title = aTitle;
    }
}
