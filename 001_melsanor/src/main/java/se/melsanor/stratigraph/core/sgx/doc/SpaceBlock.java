package se.melsanor.stratigraph.core.sgx.doc;

import java.awt.Graphics2D;

/**
 * Empty block.
 */
public final class SpaceBlock extends InlineBlock {

    /**
     * Block height.
     */
    protected final float h;

    /**
     * Block width.
     */
    protected final float w;

    /**
     *
     * @param w Block width.
     * @param h Block height.
     */
    public SpaceBlock(int w, int h) {
        this.w = w;
        this.h = h;
    }

    @Override
    public void format() {
    }

    @Override
    public float getHeight() {
        return h;
    }

    @Override
    public float getWidth() {
        return w;
    }

    @Override
    public void print(Graphics2D g2d, float x, float y) {
    }

}
