package se.melsanor.stratigraph.core.graph.cf;

/**
 * The CFCommand enumeration describes the different commands that can be used
 * once a CFItem has been selected.
 * <br>
 * <br><i>This class is a part of Stratigraph.</i>
 *
 * @see CFItem
 */
public enum CFCommand {
    /**
     * NONE leaves the selected CFItem as it is; each other constant names one action on it.
     */
    NONE,       // Do nothing.
    ACTIVATE,   // Select node.
    EXPUPWARD,  // Expand parent nodes.
    EXPDOWNWARD,// Expand child nodes.
    EXPAND,     // Expand a node.
    COLLAPSE    // Collapse a node.
}
