package se.melsanor.stratigraph.core.event;

/**
 * Kinds of enable messages that EnableDispatcher sends.
 */
enum EnableCommand {
    /**
     * ENABLE enables or disables the given commands; CLEAR_GRAPH disables the
     * graph commands of each listener.
     */
    ENABLE, CLEAR_GRAPH;
}
