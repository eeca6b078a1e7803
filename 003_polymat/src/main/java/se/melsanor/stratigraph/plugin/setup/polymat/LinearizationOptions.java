package se.melsanor.stratigraph.plugin.setup.polymat;

/**
 * Class that manages the linearization options for the matrix polynomial plug-in.
 * It has a single static function which returns a LinOptionsPanelComponent
 * containing the options.
 */
public class LinearizationOptions {

	/**
	 * Each call builds a new panel with fresh option values.
	 */
	public static LinOptionsPanelComponent getOptionsPanel() {
		return new LinOptionsPanelComponent("Matrix Polynomials");
	}
}
