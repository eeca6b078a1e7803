/*
 * Node filter that accepts a graph item only when it is a structure node whose canonical structure
 * lists at least one BlockType.N index. The constructors replace an empty name or description with
 * the defaults before handing them to the base Filter. The static getters expose those defaults
 * and the NODE_FILTER type without needing an instance.
 */
package se.melsanor.stratigraph.filter.builtin;

import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.filter.Filter;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.structure.BlockType;

/**
 * This is a simple filter that can be applied on nodes with a canonical
 * structure that contains regular blocks associated with an infinite
 * eigenvalue.
 * 
 * 
 */
public class InfiniteEigFilter extends Filter {

	private static final String defaultLabel = "Infinite eigenvalues";
	private static final String defaultDescription = "Apply on canonical structures with Jordan blocks associated with the infinite eigenvalue";
	private static final FilterType type = FilterType.NODE_FILTER;

	public static String getDefaultLabel() {
		return defaultLabel;
	}

	public static FilterType getFilterType() {
		return type;
	}
	
	public static String getDefaultDescription() {
		return defaultDescription;
	}

	public InfiniteEigFilter(short id) {
		super(id, defaultLabel, defaultDescription);
	}

	public InfiniteEigFilter(short id, String name, String description) {
		super(
				id,
				name.isEmpty() ? defaultLabel : name,
				description.isEmpty() ? defaultDescription : description
				);
	}

	public InfiniteEigFilter(short id,
													 String name,
													 String description,
													 VisualFilterState cond) {
		super(
				id,
				name.isEmpty() ? defaultLabel : name,
				description.isEmpty() ? defaultDescription : description,
				cond
				);
	}

	@Override
	public boolean validate(CFItem item) {
		// Any item that is not a CFStructureNode is rejected. A structure node passes as soon as
		// its N index list holds one entry, whatever its other blocks are.
		if (item instanceof CFStructureNode) {
			return !((CFStructureNode) item).structure.getIndices(BlockType.N).isEmpty();
		} else {
			return false;
		}
	}

}
