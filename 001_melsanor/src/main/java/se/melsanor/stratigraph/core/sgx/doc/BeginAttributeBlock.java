/*
 * Zero-size inline block that, when printed, swaps in its own font and paint and saves the
 * previous ones for a paired EndAttributeBlock.
 */
package se.melsanor.stratigraph.core.sgx.doc;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;

/**
 * Block changing current font and paint.
 */
public final class BeginAttributeBlock extends InlineBlock {

    final Font font;
    final Paint paint;

    Font oldFont;
    Paint oldPaint;

    public BeginAttributeBlock(Font font) {
        this(font, null);
    }

    public BeginAttributeBlock(Font font, Paint fill) {
        this.font = font;
        this.paint = fill;
    }

    public BeginAttributeBlock(Paint fill) {
        this(null, fill);
    }

    @Override
    public void format() {
    }

    @Override
    public float getHeight() {
        return 0.0f;
    }

    @Override
    public float getWidth() {
        return 0.0f;
    }

    @Override
    public void print(Graphics2D g2d, float x, float y) {
        // EndAttributeBlock reads these saved values, so this block must print before its end
        // block; printing it again overwrites them.
        oldFont = g2d.getFont();
        oldPaint = g2d.getPaint();

        g2d.setFont(font);
        g2d.setPaint(paint);
    }

}
