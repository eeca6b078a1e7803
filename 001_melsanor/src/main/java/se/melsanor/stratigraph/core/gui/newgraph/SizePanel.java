package se.melsanor.stratigraph.core.gui.newgraph;

/**
 * Common interface for panels that can lay themselves out.
 * 
 */
interface SizePanel {

    /**
     * Layout this panel.
     */
    public abstract void layoutPanel();
}
