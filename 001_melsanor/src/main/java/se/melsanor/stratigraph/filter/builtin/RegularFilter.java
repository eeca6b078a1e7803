/*
 * Node filter that accepts a graph item only when it is a structure node with N indices, regular
 * indices, or both. The constructors replace an empty name or description with the defaults before
 * passing them to the base Filter. The static getters give the defaults and the NODE_FILTER type
 * without an instance.
 */
package se.melsanor.stratigraph.filter.builtin;

import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.filter.Filter;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.structure.BlockType;

/**
 * This is a simple filter that can be applied on nodes that has a regular
 * canonical structure (elementary divisors, finite or infinite).
 * 
 * 
 */
public class RegularFilter extends Filter {

	private static final String defaultLabel = "Regular structures";
	private static final String defaultDescription = "Apply on canonical structures with regular blocks (elementary divisors)";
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

	public RegularFilter(short id) {
		super(id, defaultLabel, defaultDescription);
	}

	public RegularFilter(short id, String name, String description) {
		super(
				id,
				name.isEmpty() ? defaultLabel : name,
				description.isEmpty() ? defaultDescription : description
				);
	}

	public RegularFilter(short id,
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
		if (item instanceof CFStructureNode) {
			// The negated AND is true when either list is non-empty. For example, a structure with
			// only N blocks gives false && true, which is false, and negated becomes true. Only a
			// structure with both lists empty is rejected, and any item that is not a
			// CFStructureNode is rejected as well.
			return !(((CFStructureNode) item).structure.getIndices(BlockType.N).isEmpty()
							&& ((CFStructureNode) item).structure.getRegularIndices().isEmpty()
			);
		} else {
			return false;
		}
	}

}
