package se.melsanor.stratigraph.core.sgx.doc;

import java.util.LinkedList;
import java.util.List;

/**
 * Container block.
 */
public abstract class ContainerBlock<B extends Block> implements Block {

    /**
     * Inner blocks.
     */
    protected List<B> blocks = new LinkedList<B>();

    /**
     * Content height.
     */
    protected float height;

    /**
     * Content width.
     */
    protected float width;

    /**
     *
     * @param b Block.
     */
    public void append(B b) {
        // Blocks are laid out and printed in append order.
        blocks.add(b);
    }

}
