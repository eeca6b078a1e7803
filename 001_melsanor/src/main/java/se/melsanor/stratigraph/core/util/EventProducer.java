package se.melsanor.stratigraph.core.util;

/**
 * Marks a component that produces events. Its listeners are registered
 * through the producer interfaces that extend this one.
 */
public interface EventProducer {
}
