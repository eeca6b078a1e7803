package se.melsanor.stratigraph.core.sgx.doc;

/**
 * Base class for all inline blocks.
 */
public abstract class InlineBlock implements Block {

    /**
     * Horizontal layout offset.
     */
    protected float dx = 0.0f;

    /**
     * Vertical layout offset.
     */
    protected float dy = 0.0f;

    /**
     * Formats this block.
     */
    public abstract void format();

    /**
     *
     * @param dx Horizontal layout offset.
     */
    public final void setDx(float dx) {
        // Set by the container's format; relative to the content origin inside the insets.
        this.dx = dx;
    }

    /**
     *
     * @param dy Vertical layout offset.
     */
    public final void setDy(float dy) {
        // Vertical offset within the line, used to centre blocks of unequal height.
        this.dy = dy;
    }

}
