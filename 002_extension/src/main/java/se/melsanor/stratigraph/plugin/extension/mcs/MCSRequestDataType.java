/*
 * Requests that an MCS request container is built with and dispatches on.
 */
package se.melsanor.stratigraph.plugin.extension.mcs;

public enum MCSRequestDataType {
    GET_STRUCTURE,
    GET_EXPANDERS,
    GET_TOLERANCE,
    GET_BOUNDS;
}
