package se.melsanor.stratigraph.core.event;

import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArraySet;

import se.melsanor.stratigraph.core.util.EventProducer;

/**
 * Base of the message dispatchers. A dispatcher belongs to one event
 * producer, keeps that producer's listeners and sends each message to all of
 * them, synchronously and in the order they were added.
 * 
 * @param <P>
 *            the event producer, the original source of the messages
 * @param <C>
 *            the commands that name the messages
 * @param <L>
 *            the listeners that receive the messages
 */
public abstract class EventDispatcher<P extends EventProducer, C extends Enum<C>, L extends EventListener> {

  /**
   * The message sender, original source.
   */
  protected final P source;

  /**
   * The registered listeners. A listener is held once however often it is
   * added, and a listener may be added or removed while a message is sent.
   */
  private final CopyOnWriteArraySet<L> listeners = new CopyOnWriteArraySet<L>();

  /**
   * Initialize the message dispatcher
   * @param source message sender, original source
   */
  protected EventDispatcher(P source) {
    this.source = source;
  }

  /**
   * Registers a listener to receive the messages of this dispatcher.
   * @param listener the listener to add
   */
  public void add(L listener) {
    listeners.add(listener);
  }

  /**
   * Removes a listener. Removing a listener that is not registered does nothing.
   * @param listener the listener to remove
   */
  public void remove(L listener) {
    listeners.remove(listener);
  }

  /**
   * Removes every registered listener.
   */
  public void clear() {
    listeners.clear();
  }

  /**
   * @return the registered listeners, in the order they were added
   */
  protected Iterable<L> getListeners() {
    return listeners;
  }

  /**
   * Sends a message to every registered listener.
   * @param command the message to send
   * @param args the arguments of the message, read by position
   */
  protected abstract void sendMessage(C command, Object... args);
}
