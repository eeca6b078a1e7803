package se.melsanor.stratigraph.core.datatype;

/**
 * Notations for the eigenvalues of a structure. Declaration order is the
 * order of the option buttons. {@code toString()} is the name, so the
 * constants round-trip through options, action commands and {@code valueOf}.
 */
public enum ParamNotation {

	MU("Numbered parameters",
			"Show the eigenvalues as numbered parameters \u03bc1, \u03bc2, ..."),

	GREEK("Greek letters",
			"Show the eigenvalues as Greek letters \u03b1, \u03b2, ..."),

	EIGENVALUE("Eigenvalues",
			"Show the known eigenvalues, and parameters for the others"),

	PARAMETER("Parameters",
			"Show the known eigenvalues, and parameters for the others");

	/**
	 * The label of this notation.
	 */
	private final String label;

	/**
	 * Tool-tip text for this notation.
	 */
	private final String tooltiptext;

	private ParamNotation(String label, String tooltiptext) {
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
}
