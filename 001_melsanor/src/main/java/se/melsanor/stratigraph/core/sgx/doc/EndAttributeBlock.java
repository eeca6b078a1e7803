/*
 * Zero-size inline block that, when printed, restores the font and paint its paired begin block
 * saved.
 */
package se.melsanor.stratigraph.core.sgx.doc;

import java.awt.Graphics2D;

public final class EndAttributeBlock extends InlineBlock {

    final BeginAttributeBlock attrib;

    public EndAttributeBlock(BeginAttributeBlock attrib) {
        this.attrib = attrib;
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
        // Valid only after the begin block has printed; before that, its saved fields are null.
        g2d.setFont(attrib.oldFont);
        g2d.setPaint(attrib.oldPaint);
    }

}
