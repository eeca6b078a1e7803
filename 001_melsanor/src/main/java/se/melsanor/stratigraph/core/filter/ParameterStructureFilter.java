package se.melsanor.stratigraph.core.filter;

import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.util.Complex;

/**
 * Filter CFStructureNodes on a filter value having a Relation to the matched regular parameter eigenvalue(s), 
 * if the filter is to be applied to block type with a parameter.
 */
public final class ParameterStructureFilter extends StructureFilter {
  /**
   * The value to test the collected structure information against
   */
  private Complex value;
  
  /**
   * Create a new structure parameter filter.
   */
  public ParameterStructureFilter(BlockType blocktype, Complex value, Relation relation)
  {
    super(blocktype, Type.PARAMETER);
    this.value = value;
    this.relation = relation;
  }
  
  /**
   * Creates a new parameter structure filter matching all block types.
   */
  public ParameterStructureFilter(BlockType blocktype)
  {
    // The default value is a new Complex() with relation ALL.
    this(blocktype, new Complex(), Relation.ALL);
  }
  
  @Override
  public void setValue(String value) { this.value = Complex.valueOf(value); }
  
  @Override
  public boolean validate(CFItem item)
  {
    // Block types without a parameter always go to the StructureFilter rules.
    if(item instanceof CFStructureNode && blocktype.hasParameter()) //Only filter for a parameter
    {
      RegularIndicesList rindices = ((CFStructureNode)item).structure.getRegularIndices();
      
      
      for(RegularIndices ri : rindices) {
        
        // Non-finite eigenvalues never match. Any single finite match passes the node, so an empty
        // list fails.
        if(ri.getEigenvalue().isFinite() && relation.validate(ri.getEigenvalue().value(), value)) return true; //For any matrix, a finite eigenvalue that passes the filter
      }
      
      return false; //Fails for all other parameter values or no regular index eigenvalues
    }
    
    return super.validate(item);
  }
}
