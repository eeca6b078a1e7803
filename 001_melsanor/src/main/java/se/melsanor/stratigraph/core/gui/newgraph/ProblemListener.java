package se.melsanor.stratigraph.core.gui.newgraph;

import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;

/**
 * Listener to changes in the parameters of the current Problem.
 *
 */
interface ProblemListener {

	/**
	 * Is called whenever the current BlockParameters are changed.
	 */
	void problemBlockParameterChanged(BlockParameters blockParams);

	/**
	 * Is called whenever the current Problem is changed.
	 */
	<T extends Structure<T>> void problemSetupChanged(Setup<T> setup);

	/**
	 * Is called whenever a current problem parameter is changed.
	 */
	void problemSizeParameterChanged();

	/**
	 * Is called whenever the current SizeType is changed.
	 */
	void problemSizeTypeChanged(ProblemSizePanel.SizeType sizeType);
	
	/**
	 * Is called whenever the current Expander is changed.
	 */
	void problemExpanderChanged(SetupSignature.ExpanderSignature expSig);
	
	/**
	 * Is called whenever the current strataParameters are changed.
	 */
	void problemStrataChanged(Strata strata, SetupSignature.ExpanderSignature expSig);
}
