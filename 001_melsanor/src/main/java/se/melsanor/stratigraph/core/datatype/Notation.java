package se.melsanor.stratigraph.core.datatype;

/**
 * Notations for the canonical structure of a node. Declaration order is the
 * order of the option buttons. {@code toString()} is the name, so the
 * constants round-trip through options, action commands and {@code valueOf}.
 */
public enum Notation {

	CANONICAL("Canonical blocks",
			"Show the structure as a direct sum of canonical blocks"),

	WEYR("Weyr characteristics",
			"Show the structure as Weyr characteristics"),

	SEGRE("Segre characteristics",
			"Show the structure as Segre characteristics"),

	INVARIANTS("Invariants",
			"Show the structure as its invariants");

	/**
	 * The label of this notation.
	 */
	private final String label;

	/**
	 * Tool-tip text for this notation.
	 */
	private final String tooltiptext;

	/**
	 * A modifier that setups attach to the notation, empty when none is set.
	 * It belongs to the shared constant.
	 */
	private String customModifier = "";

	private Notation(String label, String tooltiptext) {
		this.label = label;
		this.tooltiptext = tooltiptext;
	}

	/**
	 * @return the label of this notation
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the tool-tip text of this notation
	 */
	public String getTooltiptext() {
		return tooltiptext;
	}

	/**
	 * @return the custom modifier of this notation
	 */
	public String getCustomModifier() {
		return customModifier;
	}

	/**
	 * Sets the custom modifier of this notation.
	 * 
	 * @param customModifier
	 *            the new modifier
	 */
	public void setCustomModifier(String customModifier) {
		this.customModifier = customModifier;
	}
}
