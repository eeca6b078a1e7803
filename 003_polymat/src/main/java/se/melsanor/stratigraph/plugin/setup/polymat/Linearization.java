package se.melsanor.stratigraph.plugin.setup.polymat;

/**
 * Kinds of linearization of a matrix polynomial whose structure
 * information can be displayed.
 */
public enum Linearization 	{
	 /**
	  * Declaration order is the order of the option buttons, and the names round-trip through
	  * valueOf as action commands.
	  */
	 Polynomial(
			"Corresponding Matrix Polynomial", 
			"Show the structure information of the corresponding matrix polynomial"), 
	
	 FirstCompanionForm(
			"First Companion Form", 
			"Show the structure information of the first companion form"), 
		
	 SecondCompanionForm(
			"Second Companion Form", 
			"Show the structure information of the second companion form"), 
	
	 FiedlerLinearization(
			"Fiedler Linearization Group",
			"Show the structure information of the specified group of Fiedler linearizations");
	 	
	/**
	 * The label of this linearization.
	 */
	public final String label;

	/**
	 * Tool-tip text for this linearization.
	 */
	public final String tooltiptext;
	
	private Linearization(String label, String tooltiptext) {
		this.label = label;
		this.tooltiptext = tooltiptext;
	}

}
