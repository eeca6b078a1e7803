package se.melsanor.stratigraph.core.filter;

import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.structure.BlockIndices;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.util.SGFontCharset;

/**
 * Filter CFStructureNodes based on the number assigned for a certain BlockType. A value and a relation
 * between this value and the assigned structure indidces should be used to validate nodes.
 * For blocks with parameters, this can also vary depending on if the filter should match all blocks
 * with parameters, no blocks with parameter, or if all block are of the corresponding type. 
 */
public final class NumberStructureFilter extends StructureFilter {
  /**
   * Filter condition options.
   * This filter can filter blocks on parameters
   */
  public enum NumberFilterCondition implements Condition {
    ALL("For all " + SGFontCharset.charset.LAMBDA),
    ANY("For any " + SGFontCharset.charset.LAMBDA),
    NONE("For no " + SGFontCharset.charset.LAMBDA);
    
    private String label;
    
    NumberFilterCondition(String label)
    {
      this.label = label;
    }
    
    @Override
    public String toString() { return label; }
  }
  
  
  /**
   * The value to relate the collected structure information to
   */
  private int value;
  
  /**
   * Create a new number structure filter matching all block types.
   * If filtering regular indices of a certain block type, it must always be concerning whether it is
   * for all, no, or any blocks.
   */
  public NumberStructureFilter(BlockType blocktype, int value, Relation relation, Condition condition)
  {
    super(blocktype, Type.NUMBER);
    this.value = value;
    this.relation = relation;
    this.condition = condition;
  }
  
  /**
   * Create a new number structure filter matching all block types.
   */
  public NumberStructureFilter(BlockType blocktype)
  {
    // Defaults: value 0, relation ALL and condition ALL.
    this(blocktype, 0, Relation.ALL, NumberFilterCondition.ALL);
  }
  
  @Override
  public void setValue(String value) { if(value != null && !value.isEmpty()) { this.value = Integer.valueOf(value); } }
  
  @Override
  public Condition[] getConditionValues() {
    // The available choices follow the block type. Parametric types get ALL, ANY and NONE; other
    // types get the superclass list.
    if(blocktype.hasParameter())  return NumberFilterCondition.values();  
    else                              return super.getConditionValues();
  }
  
  @Override
  public boolean validate(CFItem item)
  {
    if(item instanceof CFStructureNode)
    {
      //Analyze block sizes for parametric matrix blocks
      if(blocktype.hasParameter()) {
        
        //Aggregate indices for parameter matrices
        RegularIndicesList indices = ((CFStructureNode)item).structure.getRegularIndices();
        
        //If no blocks and no blocks was the requested condition
        if(relation == Relation.NONE && indices.isEmpty()) return true;
        // An empty index list passes only when the relation is NONE.
        if(indices.isEmpty()) return false; //Else, fail if no indices
        
        //Look at aggregated indices
        
        //For all regular matrices, the number of block indices should not violate the requested condition
        if(condition == NumberFilterCondition.ALL) {
          for(RegularIndices ind : indices) {
            // Only the row count of each regular matrix is compared with value.
            if(!relation.validate(ind.getRows(), value)) return false;
          }
          
          return true;
        }
        
        //If there is one regular matrix that passes the condition, the filter pass
        if(condition == NumberFilterCondition.ANY) {
          for(RegularIndices ind : indices) {
            if(relation.validate(ind.getRows(), value)) return true;
          }
          
          //If no regular matrices pass the filter, block fails
          return false;
        }
        
        //If there is no violating regular matrices, the filter pass
        for(RegularIndices ind : indices) {        
          // Reached for NONE or a foreign Condition. One matrix whose row count satisfies the
          // relation fails the node.
          if(relation.validate(ind.getRows(), value)) return false;
        }
        
        return true;
      }
      
      //Analyze block sizes for constant matrix blocks or matrix blocks without a parameter
      else {
        BlockIndices indices = ((CFStructureNode)item).structure.getIndices(blocktype);
      
        //If no blocks and no blocks was the requested condition
        if(relation == Relation.NONE && indices.isEmpty()) return true;
        if(indices.isEmpty()) return false; //Else, fail if no indices
        
        // The condition is ignored for block types without a parameter. Only the total row count
        // is tested.
        return relation.validate(indices.getRows(), value);
      }
    }
    
    return super.validate(item);
  }
}
