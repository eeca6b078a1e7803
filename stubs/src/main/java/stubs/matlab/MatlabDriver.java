// MATLAB stand-in: a driver that plays MATLAB's part.
package stubs.matlab;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import se.melsanor.stratigraph.Main;
import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.gui.MainFrame;
import se.melsanor.stratigraph.core.plugin.Result;
import se.melsanor.stratigraph.core.plugin.StringContainer;
import se.melsanor.stratigraph.core.plugin.StructureContainer;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.SizeParameter;
import se.melsanor.stratigraph.core.structure.SizeParameters;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.WindowID;
import se.melsanor.stratigraph.plugin.extension.mcs.MCSRequest;
import se.melsanor.stratigraph.plugin.extension.mcs.MCSRequestDataContainer;
import se.melsanor.stratigraph.plugin.extension.mcs.MCSRequestDataType;
import se.melsanor.stratigraph.plugin.extension.mcs.MCSRequestInfoContainer;
import se.melsanor.stratigraph.plugin.extension.mcs.MCSRequestNewGraphContainer;

/**
 * Stand-in for MATLAB: plays MATLAB's part with the MCS toolbox. On the MATLAB thread it opens a
 * window with the MATLAB connection and the MCS extension, asks for the orbit graph of a 2 x 3
 * pencil, asks for the structure of a node that the user activated and for the expanders of the
 * pencil setup, and opens a second window. Every Result is printed, and so are the calls that
 * StratiGraph made to MATLAB.
 */
public final class MatlabDriver {

	public static void main(String[] args) throws Exception {
		// MATLAB opens the window and loads both extensions in it.
		final WindowID winID = openWindow("MCS").getId();
		System.out.println("Windows: " + Arrays.toString(Main.windowIDs()));

		// The 2 x 3 pencil of the R indices 1, 1 and the J indices 1: its blocks and its size.
		final BlockParameters blocks = new BlockParameters(BlockType.R, BlockType.L, BlockType.J, BlockType.N);
		blocks.setBlock(BlockType.R, new int[] {1, 1});
		blocks.setJBlock(new int[] {1}, 1);
		final SizeParameters sizes = new SizeParameters();
		SizeParameter m = new SizeParameter("m");
		SizeParameter n = new SizeParameter("n");
		m.setValue(2);
		n.setValue(3);
		sizes.addParameter(m);
		sizes.addParameter(n);
		print("New graph", call(new MCSRequest(winID, new MCSRequestNewGraphContainer(
				"Pencils", "MatrixPencilExpander", Strata.ORBIT, blocks, sizes, false))));

		// The user expands the start node and activates a node below it.
		final Graph graph = GraphManager.local(winID);
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				graph.graphExpandDownwards(null, false);
			}
		});
		for (int i = 0; i < 100 && graph.getGraph().nodes() < 2; i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				for (CFNode node : graph.getGraph().getNodes()) {
					if (node.isStructureNode() && !node.isStartNode()) {
						graph.graphActivateNode(node);
						break;
					}
				}
			}
		});
		print("Active structure", call(new MCSRequest(winID, new MCSRequestDataContainer(MCSRequestDataType.GET_STRUCTURE))));
		print("Expanders of Pencils", call(new MCSRequest(winID, new MCSRequestInfoContainer(MCSRequestDataType.GET_EXPANDERS, "Pencils"))));

		// The user makes the active node the start node; StratiGraph tells MATLAB.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				graph.graphSetActiveAsStartNode();
			}
		});

		// A second window gets known to MATLAB through sgcallinit.
		openWindow("MCS 2");
		// Work queued for MATLAB runs before this.
		MatlabThread.run(new Callable<Object>() {
			@Override
			public Object call() {
				return null;
			}
		});
		System.out.println("Windows: " + Arrays.toString(Main.windowIDs()));
		System.out.println("Calls to MATLAB: " + MCSToolbox.getCalls());
	}

	/**
	 * Opens a window with both extensions from the MATLAB thread, as MATLAB does.
	 */
	private static MainFrame openWindow(final String name) throws Exception {
		return MatlabThread.run(new Callable<MainFrame>() {
			@Override
			public MainFrame call() throws Exception {
				try {
					return Main.openWindow(name, "-e", "Matlab Server Communicator", "-e", "MCS Toolbox");
				} catch (Throwable e) {
					throw new Exception(e);
				}
			}
		});
	}

	/**
	 * Sends a request from the MATLAB thread, as MATLAB does.
	 */
	private static Result call(final MCSRequest request) throws Exception {
		return MatlabThread.run(new Callable<Result>() {
			@Override
			public Result call() {
				return Main.callExtension(request);
			}
		});
	}

	private static void print(String what, Result result) {
		if (!result.isSuccess()) {
			System.out.println(what + ": error " + result.getErrorCause());
		} else if (result.getData() instanceof StructureContainer) {
			StructureContainer<?> c = (StructureContainer<?>) result.getData();
			System.out.println(what + ": " + c.getStructure() + " (setup " + c.getSetupName()
					+ ", expander " + c.getExpanderName() + ", " + c.getStrata() + ")");
		} else if (result.getData() instanceof StringContainer) {
			System.out.println(what + ": " + Arrays.toString(((StringContainer) result.getData()).getStrings()));
		} else {
			System.out.println(what + ": OK");
		}
	}
}
