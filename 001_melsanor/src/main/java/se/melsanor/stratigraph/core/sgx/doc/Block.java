/*
 * Contract for layout units: report width and height, then draw at an origin.
 */
package se.melsanor.stratigraph.core.sgx.doc;

import java.awt.Graphics2D;

/**
 * Printable block.
 */
public interface Block {

    /**
     * @return block height
     */
    public float getHeight();

    public float getWidth();

    public void print(Graphics2D g2d, float x, float y);

}
