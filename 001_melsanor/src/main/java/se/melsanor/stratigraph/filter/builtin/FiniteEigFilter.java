/*
 * Node filter that accepts a graph item only when it is a structure node whose canonical structure
 * reports at least one regular index. The constructors replace an empty name or description with
 * the defaults before passing them to the base Filter. The static getters let callers read those
 * defaults and the NODE_FILTER type without creating an instance.
 */
package se.melsanor.stratigraph.filter.builtin;

import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.filter.Filter;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;

/**
 * This is a simple filter that can be applied on nodes with a canonical
 * structure that contains regular blocks associated with a finite eigenvalue.
 * 
 * 
 */
public class FiniteEigFilter extends Filter {

	private static final String defaultLabel = "Finite eigenvalues";
	private static final String defaultDescription = "Apply on canonical structures with Jordan blocks associated with a finite eigenvalue";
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

	public FiniteEigFilter(short id) {
		super(id, defaultLabel, defaultDescription);
	}

	public FiniteEigFilter(short id, String name, String description) {
		super(
				id,
				name.isEmpty() ? defaultLabel : name,
				description.isEmpty() ? defaultDescription : description
				);
	}

	public FiniteEigFilter(short id,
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
		// Any item that is not a CFStructureNode is rejected whatever it holds. A structure node
		// passes as soon as its regular index list has one entry.
		if (item instanceof CFStructureNode) {
			return !((CFStructureNode) item).structure.getRegularIndices().isEmpty();
		} else {
			return false;
		}
	}

}
