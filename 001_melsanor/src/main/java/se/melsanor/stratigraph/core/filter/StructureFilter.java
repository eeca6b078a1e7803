/*
 * Base for filters that test canonical structure nodes by their blocks of one BlockType. While
 * being constructed, each instance claims a free bit from a shared static mask pool and passes it
 * to Filter; releaseFilter returns bits to the pool. Subclasses parse their reference value in
 * setValue and override validate for structure nodes, comparing a measured number with it through
 * Relation and, where offered, a Condition. The base validate covers edges only.
 */
package se.melsanor.stratigraph.core.filter;

import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.util.Complex;

public abstract class StructureFilter extends Filter {
	
	public static enum Type {

		NUMBER("Number", "The total number of blocks (with equal parameter)"),
		SIZE("Total size", "The total size <i>s</i> of all blocks, where <i>s = min(rows,columns)</i>"),
		BLOCKSIZE("Block size", "The size <i>s</i> of any block, where <i>s = min(rows,columns)</i>"),
		PARAMETER("Parameter", "The parameter value (e.g. eigenvalue)");
		
		private String label;
		private String description;
		
		private Type(String label, String description) {
			this.label = label;
			this.description = description;
		}
		
		public String toString() {
			return label;
		}
		
		public String getDescription() {
			return description;
		}
		
		/**
		 * Maps these three names, ignoring case, onto a type; any other name throws
		 * IllegalArgumentException, and a null name throws NullPointerException.
		 */
		public static Type parse(final String name) {
			if (name.equalsIgnoreCase("Number of blocks")) return Type.NUMBER;
			if (name.equalsIgnoreCase("Block size")) return Type.SIZE;
			if (name.equalsIgnoreCase("Parameter value")) return Type.PARAMETER;
			
			throw new IllegalArgumentException("Not a valid structure filter type.");
		}
	}
	
	@SuppressWarnings("unused")
	public static enum Relation {

		/**
		 * ALL and NONE take no number (acceptvalue false); the others compare a measured value
		 * with the filter's value.
		 */
		ALL("Any", "Any", false),
		LESS("<", "Less than", true),
		LESSEQUAL("<=", "Less than or equal to", true),
		EQUAL("=", "Equal to", true),
		NOTEQUAL("<>", "Not equal to", true),
		GREATER(">", "Greater than", true),
		GREATEREQUAL(">=", "Greater than or equal to", true),
		NONE("None", "Unexisting", false);
		
		private String label;
		private String description;
		
		private boolean acceptvalue;
		
		private Relation(String label, String description, boolean acceptvalue) {
			this.label = label;
			this.description = description;
			this.acceptvalue = acceptvalue;
		}
		
		public String toString() {
			return label;
		}
		
		public String getDescription() {
			return description;
		}
		
		public boolean acceptValue() {
			return acceptvalue;
		}
		
		/**
		 * l is the measured value and r the reference, so LESS.validate(2, 3) is true; ALL always
		 * returns true and NONE falls to the default false.
		 */
		public boolean validate(final int l, final int r) {
		
			switch (this) {
				case ALL: return true;
				case LESS: return l < r ? true : false;
				case LESSEQUAL: return l <= r ? true : false;
				case EQUAL: return l == r ? true : false;
				case NOTEQUAL: return l != r ? true : false;
				case GREATER: return l > r ? true : false;
				case GREATEREQUAL: return l >= r ? true : false;
				default: return false;
			}
		}
		
		@SuppressWarnings("unused")
		public boolean validate(final Complex l, final Complex r) {
			return false;
		}
	}
	
	/**
	 * Placeholder condition for filters whose block type offers no condition choice; setCondition
	 * also falls back to it on null.
	 */
	private enum FilterCondition implements Condition {
		
		UNDEFINED;
		private String label = "";
		
		public String toString() {
			return label;
		}
	}
	
	// mask handling

	private static short usedMask = 0;
	private static final Object maskLock = new Object();
	
	/**
	 * Claims the lowest free bit below MAXFILTERS and ORs it into CSFILTERMASK: with usedMask
	 * 0b011 it takes bit 2 (value 4) and leaves usedMask 0b111. Returns 0 when every bit is taken.
	 */
	private static short genMask() {
		
		synchronized (maskLock) {
			short i = 0, f;
			while (i < MAXFILTERS) {
				f = (short) Math.pow(2, i);
				
				if ((f & usedMask) != f) {
					usedMask |= f;
					return (short) (CSFILTERMASK | f);
				}
				
				i++;
			}
		}
		
		return 0;
	}
	
	/**
	 * Clears the given bits from the pool under the same lock, so genMask can hand them out again.
	 */
	public static void releaseFilter(short mask) {
		synchronized (maskLock) {
			usedMask &= ~mask;
		}
	}
	
	// class implementation

	protected final BlockType blocktype;
	protected final Type filtertype;
	
	protected Relation relation;
	protected Condition condition = FilterCondition.UNDEFINED;
	
	public StructureFilter(final BlockType blocktype, final Type filtertype) {
		// genMask runs in the super call before any field is set, so every constructed filter
		// claims a mask bit.
		super(genMask(), blocktype.toString() + " blocks", "Show canonical structures with specified " +
		blocktype.toString() + " blocks", VisualFilterState.MARKED);
		this.blocktype = blocktype;
		this.filtertype = filtertype;
	}
	
	public void finalize() {

	}

	public Type getFiltertype() {
		return filtertype;
	}

	public Condition getCondition() {
		return condition;
	}

	public Condition[] getConditionValues() {
		return FilterCondition.values();
	}
	
	public void setCondition(Condition condition) {
		if (condition != null) this.condition = condition;
		else this.condition = FilterCondition.UNDEFINED;
	}

	public void setRelation(Relation relation) {
		if (relation != null) this.relation = relation;
		else this.relation = Relation.ALL;
	}

	public abstract void setValue(final String value);
	
	/**
	 * An edge passes when either end node is hidden; every other item fails here unless a subclass
	 * handles it first.
	 */
	public boolean validate(CFItem item) {
		
		if (item instanceof CFEdge) {
			CFEdge edge = (CFEdge)item;
		
			if (edge.getUpwardNode().getFilterState() == VisualFilterState.HIDDEN) return true;
			if (edge.getDownwardNode().getFilterState() == VisualFilterState.HIDDEN) return true;
			
			return false;
			
		} else return false; 
	}
	
	public BlockType getBlocktype() {
		return blocktype;
	}
}
