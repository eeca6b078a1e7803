package se.melsanor.stratigraph.core.filter;

import java.util.Stack;

import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.MessageRouter;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Specify known information of all filters.
 * Filter signatures should be singleton, meaning instances of the signatures should be identical for identical filter.s
 *
 */
public interface FilterSignature extends MessageRouter {
  
  /**
   * Get the filter class name extracted from the full class name of the represented filter.
   * @return the filter name.
   */
  public String getClassName();
  
  /**
   * Get the class reference of the represented filter.
   * @return filter class reference.
   */
  public Class<Filter> getFilterClass();
  
  /**
   * Get the full package declaration of this filter class.
   * @return full class name of the represented filter.
   */
  public String getFullClassName();
  
  /**
   * Get the filter type of this filter.
   * @return filter type of the represented filter.
   */
  public Filter.FilterType getFilterType();
  
  /**
   * Pull messages from the internal message stack of this filter signature.
   * 
   * @return message stack of this filter signature.
   */
  public Stack<Message> pullMessages();
  
  /**
   * Creates a new instance of this filter according to this signature.
   * 
   * @param wid id of window where the filter is created and will be instantiated.
   * @param mask binary mask of the new filter
   * @return a new instance of this filter
   */
  public Filter newInstance(WindowID wid, short mask);
}
