/*
 * Inline block for one run of text, measured once when built and drawn at the offsets the
 * enclosing box assigns.
 */
package se.melsanor.stratigraph.core.sgx.doc;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;

/**
 * String block.
 */
public class StringBlock extends InlineBlock {

    /**
     * Block height.
     */
    protected final float h;

    /**
     * String.
     */
    protected final String string;

    /**
     * Block width.
     */
    protected final float w;

    /**
     *
     * @param string Text.
     * @param frc Font render context.
     * @param font Font.
     */
    public StringBlock(String string, FontRenderContext frc, Font font) {

        this.string = string;
        // Width is the string's bounds in this font and render context; the final fields are never
        // remeasured.
        this.w = (float) font.getStringBounds(this.string, frc).
                getWidth();
        // Height is 1.2 times the point size, so a 10pt font gives 12.
        this.h = font.getSize2D() * 1.2f;
    }

    @Override
    public void format() {
    }

    @Override
    public final float getHeight() {
        return h;
    }

    @Override
    public final float getWidth() {
        return w;
    }

    @Override
    public final void print(Graphics2D g2d, float sx, float sy) {

        // The baseline sits 0.77 of the height below the top, so with h = 12 text is drawn 9.24
        // below sy + dy.
        g2d.drawString(string,
                sx + dx,
                sy + dy + h * 0.77f);
    }

}
