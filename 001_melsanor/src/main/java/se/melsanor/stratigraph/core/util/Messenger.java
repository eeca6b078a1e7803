package se.melsanor.stratigraph.core.util;

/**
 *
 * Provide functionality for transferring messages
 *
 */
public interface Messenger{
  /**
   * Show a message.
   * 
   * @param msg to be displayed ({@code Message} type)
   * @return a return value (see {@code Message.Return})
   */
  public Message.Return show(Message msg);
  
  /**
   * Allow plugins to use the show message mechanics.
   * 
   * @param msg to be displayed ({@code Message} type)
   * @return a return value (see {@code Message.Return})
   */
  public Message.Return showPluginMessage(Message msg);
}
