package se.melsanor;

import se.melsanor.stratigraph.Main;
import se.melsanor.stratigraph.core.datatype.Command;
import se.melsanor.stratigraph.core.gui.MainFrame;
import se.melsanor.stratigraph.core.plugin.StructureContainer;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SizeParameter;
import se.melsanor.stratigraph.core.structure.SizeParameters;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.Eigenvalue;
import se.melsanor.stratigraph.plugin.extension.builtin.CommandRequest;
import se.melsanor.stratigraph.plugin.setup.builtin.PencilStructure;

public final class SGTestLauncher {
	public static void main(String[] args) {
		try {
			new SGTestLauncher();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public SGTestLauncher() throws Throwable {
		//Open up a new window, and keep a reference to the MainFrame
		MainFrame mainFrame;
		Application.debug("Opening window %s", "Test");
		// If no application exists yet, these arguments also become its global arguments; they are
		// then passed on as the new window's arguments.
		mainFrame = Main.openWindow("Test", "-G", "KillOnExit=true", "-G", "Verbose=true");

		//Test SingularIndices
		int[] rIndices = new int[]{1,1};
		SingularIndices singIndicesR = new SingularIndices(BlockType.R, rIndices);
		SingularIndices singIndicesL = new SingularIndices(BlockType.L);
		
		//Test RegularIndices
		int[] rIndices2 = new int[]{1};
		RegularIndices regIndices = new RegularIndices(rIndices2);
		regIndices.setEigenvalue(new Eigenvalue(3.00));

		//Test RegularIndicesList
		RegularIndicesList regIndicesList = new RegularIndicesList();
		regIndicesList.add(regIndices);
		
		//Test Kronecker structure plugin
		PencilStructure pencilStruct =
				new PencilStructure(singIndicesR, singIndicesL, regIndicesList);
		
		//The problem size m x n of the pencil
		SizeParameters sizes = new SizeParameters();
		SizeParameter m = new SizeParameter("m");
		SizeParameter n = new SizeParameter("n");
		m.setValue(pencilStruct.size().getm());
		n.setValue(pencilStruct.size().getn());
		sizes.addParameter(m);
		sizes.addParameter(n);

		// "Pencils" is the same string as the plugin ID under which Main registers the pencil
		// setup plugin. An empty expander name stands for the setup's default expander.
		StructureContainer<PencilStructure> container = 
				new StructureContainer<>(
					pencilStruct,
					"Pencils",
					"",
					Strata.ORBIT,
					sizes);

		// callExtension turns failures into the returned Result, so a failed request does not
		// throw here.
		CommandRequest req = new CommandRequest(mainFrame.getId(), Command.GRAPH_NEW,container);
		Main.callExtension(req);

	}
}
