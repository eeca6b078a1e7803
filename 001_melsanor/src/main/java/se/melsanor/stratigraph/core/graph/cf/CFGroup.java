/*
 * Declares an empty final class with no fields or methods.
 */
package se.melsanor.stratigraph.core.graph.cf;

public final class CFGroup {
}
