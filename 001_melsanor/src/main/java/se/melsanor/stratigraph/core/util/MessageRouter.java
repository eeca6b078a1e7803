package se.melsanor.stratigraph.core.util;

/**
 * 
 * Acts as "a router" for messages.
 * 
 */
public interface MessageRouter
{
  /**
   * Clear any stored up messages
   */
  void clearMessages();
  
  /**
   * Check whether any messages have accumulated in a given level.
   * 
   * @return true if there are stored up messages for the given level
   */
  boolean hasMessages(Message.Level level);

  /**
   * Check whether any messages have accumulated.
   * 
   * @return true if there are stored up messages
   */
  boolean hasMessages();

  /**
   * Route message along the interaction chain in {@code MessageRouter}.
   * 
   * @param windowID identifies originating window (see {@code WindowID})
   * @param message the messsage to be sent
   * @return a return value from the chain (see {@code Message.Return})
   */
  Message.Return routeMessage(WindowID windowID, Message message);

  /**
   * Pull the accumulated stored messages of the given level(s).
   * 
   * @return (internal) stored messages
   */
  public Iterable<Message> pullMessages(Message.Level... levels);
  
  /**
   * Return the last stored message.
   * 
   * @return last message
   */
  public Message lastMessage();
}
