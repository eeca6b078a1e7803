/*
 * Decides whether a canonical structure node passes a size test on its blocks of one type. Each
 * block is measured as min(rows, columns), and that number is compared with a stored integer
 * through the inherited Relation. For parameterised block types every regular index set is checked
 * under an all/any/none quantifier; otherwise the single block set decides. Other graph items go
 * to the base filter.
 */
package se.melsanor.stratigraph.core.filter;

import java.util.Iterator;

import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.structure.BlockIndices;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.MatrixSize;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.util.SGFontCharset;

public final class SizeStructureFilter extends StructureFilter {
	
	private int value;
	
	public static enum SizeFilterCondition implements Condition {
		
		ALL("For all " + SGFontCharset.charset.LAMBDA),
		ANY("For any " + SGFontCharset.charset.LAMBDA),
		NONE("For no " + SGFontCharset.charset.LAMBDA);

		private String label;
		
		SizeFilterCondition(String label) {
			this.label = label;
		}
		
		public String toString() {
			return label;
		}
	}
	
	public SizeStructureFilter(final BlockType blocktype, final int value, final Relation rel, final Condition cond) {
		super(blocktype, Type.SIZE);
		this.value = value;
		this.relation = rel;
		this.condition = cond;
	}

	public SizeStructureFilter(final BlockType blocktype) {
		// Value 0, Relation.ALL and condition ALL accept any node that has at least one block set
		// of this type and reject nodes with none.
		this(blocktype, 0, Relation.ALL, SizeFilterCondition.ALL);
	}
	
	public void setValue(final String value) {
		// Null or empty input leaves the value unchanged; non-numeric text makes Integer.valueOf
		// throw NumberFormatException.
		if (value != null && !value.isEmpty()) this.value = Integer.valueOf(value);
	}
	
	@Override
	public Condition[] getConditionValues() {
		if (blocktype.hasParameter()) return SizeFilterCondition.values();
		else return super.getConditionValues();
	}
	
	@Override
	public boolean validate(CFItem item) {
		
		if (item instanceof CFStructureNode) {
			if (blocktype.hasParameter()) {
				RegularIndicesList indices = ((CFStructureNode)item).structure.getRegularIndices();
				
				// An empty index list passes only under the NONE relation, which describes the
				// block type as absent.
				if (relation == Relation.NONE && indices.isEmpty()) return true;
				
				if (indices.isEmpty()) return false;
				
				// ALL fails on the first set whose size breaks the relation, ANY succeeds on the
				// first that meets it, and NONE fails on the first that meets it.
				if (condition == SizeFilterCondition.ALL) {
					for (RegularIndices ii : indices) {
						MatrixSize size = ii.getSize();
						// Block size is the smaller dimension: a 3x5 block gives k = 3, which
						// passes GREATEREQUAL with value 3 but fails GREATER.
						int k = size.getm() <= size.getn() ? size.getm() : size.getn();
						if (!relation.validate(k, value)) return false;
					}
					
					return true;
					
				} else if (condition == SizeFilterCondition.ANY) {
					for (RegularIndices ii : indices) {
						MatrixSize size = ii.getSize();
						int k = size.getm() <= size.getn() ? size.getm() : size.getn();
						if (relation.validate(k, value)) return true;
					}
					
					return false;
					
				} else /* NONE */{
					for (RegularIndices ii : indices) {
						MatrixSize size = ii.getSize();
						int k = size.getm() <= size.getn() ? size.getm() : size.getn();
						if (relation.validate(k, value)) return false;
					}
					
					return true;
				}
				
			} else {
				// Without a parameter the block type has one index set, so a single size check
				// gives the result.
				BlockIndices indices = ((CFStructureNode)item).structure.getIndices(blocktype);
				
				if (relation == Relation.NONE && indices.isEmpty()) return true;
				
				if (indices.isEmpty()) return false;
				
				if (!indices.isEmpty()) {
					MatrixSize size = indices.getSize();
					int k = size.getm() <= size.getn() ? size.getm() : size.getn();
					return relation.validate(k, value);
					
				} else return false;
			}
		
		} else return super.validate(item);
	}
}
