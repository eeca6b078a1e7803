package se.melsanor.stratigraph.core.filter;

import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.structure.BlockIndices;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;

/**
 * Filter CFStructureNodes based on block size. The filter can be configured to match any or no CFStructureNodes where the smallest/largest block of matching type
 * is larger than/smaller than a specified value.
 */
public final class BlockSizeStructureFilter extends StructureFilter {
  /**
   * Filter condition options.
   */
  public enum BlockSizeFilterCondition implements Condition {
    MIN("Smallest block"),
    MAX("Largest block"),
    ALL("All blocks"),
    NONE("No blocks");
    
    private String label;
    
    BlockSizeFilterCondition(String label)
    {
      this.label = label;
    }
    
    @Override
    public String toString() { return label; }
  }
  
  /**
   * Value to condition
   */
  private int value;
  
  /**
   * Create a new block size filter matching any block type.
   */
  public BlockSizeStructureFilter(BlockType blocktype, int value, Relation relation, Condition condition) { 
    super(blocktype, Type.BLOCKSIZE);
    this.value = value;
    this.relation = relation;
    this.condition = condition;
  }
  
  /**
   * Create a new block size filter matching any block type.
   */
  public BlockSizeStructureFilter(BlockType blocktype) { this(blocktype, 0, Relation.ALL, BlockSizeFilterCondition.MIN); }
  
  @Override
  public Condition[] getConditionValues() {
    return BlockSizeFilterCondition.values();
  }
  
  @Override
  public void setValue(String value) { if(value != null && !value.isEmpty()) { this.value = Integer.valueOf(value); } }
  
  @Override
  public boolean validate(CFItem item) {
    if(item instanceof CFStructureNode) {
      
      
      //Analyze block sizes for parametric matrix blocks
      if(blocktype.hasParameter()) {
        
        
        //Aggregate indices for parameter matrices
        RegularIndicesList indices = ((CFStructureNode)item).structure.getRegularIndices();
        
        //If no blocks and no blocks was the requested condition
        if(relation == Relation.NONE && indices.isEmpty()) return true;
        // An empty index list passes only when the relation is NONE.
        if(indices.isEmpty()) return false; //Else, fail if no indices
        
        
        //Look at the aggregated indices
        //For all regular matrices, the first and last block sizes should pass the filter
        if(condition == BlockSizeFilterCondition.ALL) {
          for(RegularIndices ind : indices) {
            int[] segre = ind.getSegreBlocks();
            
            // Matrices with no Segre blocks are skipped. If every matrix is skipped, ALL and NONE
            // both pass.
            if(segre.length <= 0) continue;
            
            if(!relation.validate(segre[0], value) || !relation.validate(segre[segre.length - 1], value)) return false;
          }
          
          return true;
        }
        
        //Passes if no regular matrix blocks smaller/larger than value
        if(condition == BlockSizeFilterCondition.NONE) {
          for(RegularIndices ind : indices) {
            int[] segre = ind.getSegreBlocks();
            
            if(segre.length <= 0) continue;
            
            // NONE fails as soon as either end block of any matrix satisfies the relation.
            if(relation.validate(segre[0], value) || relation.validate(segre[segre.length - 1], value)) return false;
          }
          
          return true;
        }
        
        //Passes if a regular matrix pass for any condition
        for(RegularIndices ind : indices) {
          int[] segre = ind.getSegreBlocks();
          
          if(segre.length <= 0) continue;
          
          // Reached only for MIN, MAX or a foreign Condition. MAX tests the first Segre entry;
          // anything else tests the last. The first matrix that passes decides.
          if(relation.validate(condition == BlockSizeFilterCondition.MAX ? segre[0] : segre[segre.length - 1], value)) return true;
        }
        
        return false;
      }
      
      //Analyze block sizes for constant matrix blocks or matrix blocks without a parameter
      else {
        BlockIndices indices = ((CFStructureNode)item).structure.getIndices(blocktype);
      
        //If no blocks and no blocks was the requested condition
        if(relation == Relation.NONE && indices.isEmpty()) return true;
        if(indices.isEmpty()) return false; //Else, fail if no indices
        
        
        if(!indices.isEmpty()) {
          int[] segre = indices.getSegreBlocks();
        
          // Without a parameter, ALL and NONE are not handled separately. They test the last Segre
          // entry, the same as MIN.
          return relation.validate(segre[condition == BlockSizeFilterCondition.MAX ? 0 : segre.length - 1], value);
        }
      }
    }
    
    // Items that are not structure nodes are left to the StructureFilter rules.
    return super.validate(item);
  }
}
