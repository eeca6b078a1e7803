package se.melsanor.stratigraph.core.datatype;

/**
 * How the nodes that a filter matches are shown. Declaration order is the
 * priority order, from lowest to highest, and the order of the options
 * panel's choices.
 */
public enum VisualFilterState {
	NORMAL("Normal"),
	MARKED("Mark"),
	GRAYED("Gray"),
	SHOW("Show"),
	HIDDEN("Hide"),
	SHOWONLY("Only");

	/**
	 * Parse a textual token to a visual filter state.
	 * 
	 * @param state
	 *            the name or the label of a state. Case-insensitive
	 * @return parsed visual filter state
	 * @throws IllegalArgumentException
	 *             if string is not a visual filter state
	 */
	public static VisualFilterState parse(String state) {
		for (VisualFilterState s : values()) {
			if (s.name().equalsIgnoreCase(state) || s.label.equalsIgnoreCase(state)) {
				return s;
			}
		}
		throw new IllegalArgumentException("Not a valid visual filter state.");
	}

	/** Label shown for this state */
	private final String label;

	private VisualFilterState(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
