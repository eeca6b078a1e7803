package se.melsanor.stratigraph.core.filter;

import java.awt.Color;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;

/**
 * A simple abstract filter to handle On/Off(/Mark) filters for visible parts of the graph.
 * Filters can be extended with suitable parameters to create more complex filter definitions.
 */
public abstract class Filter implements SGXGraphNode<Filter>, Comparable<Filter> {
  /**
   * Different types of filters implemented in the system. 
   */
  public static enum FilterType{
    LEVEL_FILTER("level-filter"),
    NODE_FILTER("node-filter"),
    EDGE_FILTER("edge-filter");
    
    /** Textual token for this filter type */
    private String label;
    
    /**
     * Parse a textual token to a filter type
     * @param filterT a string token of a filter type. Case-insensitive
     * @return parsed filter type
     * @throws IllegalArgumentException if string is not a filter type
     */
    public static FilterType parse(String filterT) {
      // A null token throws NullPointerException rather than IllegalArgumentException.
      if(filterT.equalsIgnoreCase("level-filter")) return LEVEL_FILTER;
      if(filterT.equalsIgnoreCase("node-filter")) return NODE_FILTER;
      if(filterT.equalsIgnoreCase("edge-filter")) return EDGE_FILTER;
      
      throw new IllegalArgumentException("Not a valid filter type.");
    }
    
    /**
     * Set the token for this type
     * @param label token
     */
    private FilterType(String label) {
      this.label = label;
    }
    
    @Override
    public String toString() { return label; }
  }
  
  
  /** Maximum number of possible filters */
  public static final short MAXFILTERS = 14;
  /** Bitmask to detect if a CompoundState contains something else other than filter states */
  public static final short CSFILTERMASK = (short)Math.pow(2, MAXFILTERS);
  
  /** Static counter for number of filters */
  private static short PriorityCounter = 0;
  /** Reset the counter of created filters. */
  public static void resetPriorityCounter() { PriorityCounter = 0; }
  
  /** The label for this filter */
  private final String label;
  /** A more descriptive description of the filter */
  private final String description;
  /** The initial state of this filter */
  private final VisualFilterState initialFilterState;
  /** The current state of the filter */
  private VisualFilterState filterState;
  /** The binary mask associated with this filter */
  private final short mask;
  /** the priority of the filter when applied on visual entities */
  private final short priority;
  
  /** Mark color for this filer */
  private Color markColor;
  
  /**
   * Create a filter with default mark color. It also sets the initial filter state, label and most importantly, the mask of the filter.
   * @param mask mask binary string containing on for individual bit for each filter (only one '1' bit)
   * @param label filter name to present in menus.
   * @param description a more informative presentation of the filter.
   * @param initialFilterState the initial state of this filter.
   */
  public Filter(short mask, String label, String description, VisualFilterState initialFilterState) {
    this.label = label;
    this.description = description;
    this.mask = mask;
    this.initialFilterState = initialFilterState;
    // The current state starts at the initial state, and getDefaultState keeps returning the
    // initial state, so a reset can restore it.
    this.filterState = initialFilterState;
    // Priority comes from one static counter shared by every Filter, so creation order decides
    // compareTo. After resetPriorityCounter, new filters repeat earlier priorities. Past 32767
    // filters the short wraps to negative values.
    this.priority = PriorityCounter++;
    // The mark color is read from preferences at construction, so PreferenceManager must already
    // have a screen painter.
    this.markColor = PreferenceManager.getScreenPainter().getColor("color.NodeMarkedBackground");
  }

  /**
   * Create a filter with default mark color.
   * 
   * @param mask          mask binary string containing on for individual bit for each filter (only one '1' bit)
   * @param label         filter name to present in menus.
   * @param description   a more informative presentation of the filter.
   */
  public Filter(short mask, String label, String description) {
    this(mask, label, description, VisualFilterState.NORMAL);
  }
  
  
  /**
   * Compare priorities of filters.
   */
  @Override
  public int compareTo(Filter other) {
    // Ordering uses priority alone. Two filters with equal priority compare as equal even when
    // they differ.
    return Short.compare(priority, other.priority);
  }
  

  /**
   * Default state of filter when reset.
   * @return the default state of this filter
   */
  public VisualFilterState getDefaultState() { return initialFilterState; }
  
  /**
   * Get the description of this filter.
   * @return a textual description of this filter
   */
  public String getDescription() { return description; }
  
  /**
   * Get the current filter mask of this filter. The filter mask can be assigned to item that has been "visited" by the
   * corresponding filter.
   * @return The binary mask of this filter.
   */
  public short getFilterMask() { return mask; }
  
  /**
   * Get current filter state. On and off are standard values for filters.
   * This can be altered to produce a distinct view of the graph.
   * @return filter state of this filter.
   */
  public VisualFilterState getFilterState() { return filterState; }
  
  /**
   * Get the label of this filter. It should be a more unique
   * and readable name than the internal filter name.
   * @return present a label for this filter.
   */
  public String getLabel() { return label; }
  
  /**
   * Return a mark color of this filter. This color will be used to mark affected visible entities
   * in addition to any standard marking mechanism.
   *
   * @return color to mark entities to represent this specific filter
   */
  public Color getMarkColor() { return markColor; }
  
  /**
   * The priority of this particular filter. Use statically incremented value regarding created filters.
   * @return priority of this filter
   */
  public short getPriority() { return priority; }
  
  @Override
  public String getXMLNodeName() { return "setup-filter"; }
  
  @Override
  public Filter parseXMLNode(Element node, SGXGraphReader reader) throws SGXException { return this; }
  
  /** Set filter state */
  public void setFilterState(VisualFilterState filterState) { this.filterState = filterState; }
  
  /**
   * Set a mark color to represent this filter.
   * @param color Mark color for this filter
   */
  public void setMarkColor(Color color) { markColor = color; }
  
  @Override
  public String toString() { return getDescription(); }
  
  @Override
  public Element toXMLNode(SGXGraphWriter document) { 
    // Only label and description are written. State, mask, priority and mark color are not stored
    // in the node.
    Element self = document.createElement(this);
    self.setAttribute("label", getLabel());
    self.setAttribute("description", getDescription());
    
    return self;
  }
  
  /**
   * Validate general CFItem. Each specific filter controls it's applicability to items within the compound state graph.
   * Only filters of corresponding type may have a filter to validate certain type of items.
   * 
   * @param item object that will be validated.
   * @return true if current object match the filter, else false
   */
  public abstract boolean validate(CFItem item); 
}
