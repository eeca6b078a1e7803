// Tests of the MCS extension on the MATLAB stand-in.
package se.melsanor.stratigraph.plugin.extension.mcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import se.melsanor.stratigraph.Main;
import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.datatype.Command;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.gui.MainFrame;
import se.melsanor.stratigraph.core.gui.popup.ItemPopup;
import se.melsanor.stratigraph.core.gui.popup.PopupCanvas;
import se.melsanor.stratigraph.core.gui.popup.PopupHandler;
import se.melsanor.stratigraph.core.plugin.Request;
import se.melsanor.stratigraph.core.plugin.Result;
import se.melsanor.stratigraph.core.plugin.StringContainer;
import se.melsanor.stratigraph.core.plugin.StructureContainer;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.SizeParameter;
import se.melsanor.stratigraph.core.structure.SizeParameters;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.Eigenvalue;
import se.melsanor.stratigraph.core.util.WindowID;
import se.melsanor.stratigraph.plugin.extension.builtin.CommandRequest;
import se.melsanor.stratigraph.plugin.setup.builtin.PencilStructure;
import stubs.matlab.MCSToolbox;
import stubs.matlab.MatlabThread;

/**
 * Tests of the MCS toolbox extension inside the MATLAB stand-in: MATLAB opens a window with the
 * MATLAB connection and the MCS extension, and sends its requests through
 * {@link Main#callExtension} from the MATLAB thread.
 */
public class MCSToolboxExtensionTest {

	private static final String[] QUIET = { "-G",
			"gui.ShowStartWizard=false;gui.AskOnClose=false;gui.AskOnExit=false;gui.ShowSplash=false" };

	private static MainFrame frame;
	private static WindowID id;

	/**
	 * MATLAB opens a window with both extensions and asks for the orbit graph of the 2 x 3 pencil
	 * of the R indices 1, 1 and the J indices 1.
	 */
	@BeforeClass
	public static void openWindowWithGraph() throws Exception {
		frame = open("MCS");
		id = frame.getId();
		Result result = call(new MCSRequest(id, new MCSRequestNewGraphContainer("Pencils", "MatrixPencilExpander",
				Strata.ORBIT, startBlocks(), startSizes(), false)));
		assertTrue(why(result), result.isSuccess());
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	private static MainFrame open(final String name) throws Exception {
		return MatlabThread.run(new Callable<MainFrame>() {
			@Override
			public MainFrame call() throws Exception {
				try {
					return Main.openWindow(name, QUIET[0], QUIET[1], "-e", "Matlab Server Communicator", "-e", "MCS Toolbox");
				} catch (Throwable e) {
					throw new Exception(e);
				}
			}
		});
	}

	private static Result call(final Request request) throws Exception {
		return MatlabThread.run(new Callable<Result>() {
			@Override
			public Result call() {
				return Main.callExtension(request);
			}
		});
	}

	private static String why(Result result) {
		return result.isSuccess() ? "" : String.valueOf(result.getErrorCause());
	}

	private static boolean hasMenu(MainFrame f, String name) {
		for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = f.getJMenuBar().getMenu(i);
			if (menu != null && name.equals(menu.getText())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void newGraphRequestDrawsTheGraph() {
		assertEquals(1, GraphManager.local(id).getGraph().nodes());
		assertEquals("Pencils", GraphManager.local(id).getGraph().getSetup().getName());
		assertEquals(3, GraphManager.local(id).getGraph().getStartNode().getStructure().size().getn());
		assertTrue(hasMenu(frame, "MCS"));
	}

	@Test
	public void getStructureAnswersTheActiveNode() throws Exception {
		Result result = call(new MCSRequest(id, new MCSRequestDataContainer(MCSRequestDataType.GET_STRUCTURE)));
		assertTrue(why(result), result.isSuccess());
		StructureContainer<?> answer = (StructureContainer<?>) result.getData();
		assertEquals(GraphManager.local(id).getActive(), GraphManager.local(id).getGraph().getStartNode());
		assertEquals(GraphManager.local(id).getGraph().getStartNode().getStructure(), answer.getStructure());
		assertEquals("Pencils", answer.getSetupName());
		assertEquals(Strata.ORBIT, answer.getStrata());
	}

	@Test
	public void getExpandersNamesTheSetupsExpanders() throws Exception {
		Result result = call(new MCSRequest(id, new MCSRequestInfoContainer(MCSRequestDataType.GET_EXPANDERS, "Pencils")));
		assertTrue(why(result), result.isSuccess());
		assertEquals(Arrays.asList("MatrixPencilExpander"),
				Arrays.asList(((StringContainer) result.getData()).getStrings()));
	}

	@Test
	public void matlabLearnsOfNewWindowsAndStartNodes() throws Exception {
		MainFrame second = open("MCS second");
		assertTrue(MCSToolbox.getCalls().contains("sgcallinit(" + second.getId() + ")"));

		final Graph graph = GraphManager.local(second.getId());
		Result result = call(new MCSRequest(second.getId(), new MCSRequestNewGraphContainer("Pencils", "",
				Strata.ORBIT, startBlocks(), startSizes(), false)));
		assertTrue(result.isSuccess());
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				graph.graphExpandDownwards(null, false);
			}
		});
		for (int i = 0; i < 100 && graph.getGraph().nodes() < 2; i++) {
			Thread.sleep(100);
		}
		final CFNode[] next = new CFNode[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				for (CFNode node : graph.getGraph().getNodes()) {
					if (node.isStructureNode() && !node.isStartNode()) {
						next[0] = node;
					}
				}
				graph.graphActivateNode(next[0]);
				graph.graphSetActiveAsStartNode();
			}
		});
		String last = MCSToolbox.getCalls().get(MCSToolbox.getCalls().size() - 1);
		assertTrue(last, last.startsWith("sgcallresetstart(" + second.getId() + ", "
				+ graph.getGraph().getStartNode().getStructure() + ", "));
	}

	@Test
	public void menuAndSettingsLeaveWhenTheExtensionUnloads() throws Exception {
		final MainFrame third = open("MCS third");
		assertTrue(hasMenu(third, "MCS"));
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				PluginManager.local(third.getId()).unloadPlugin(PluginManager.getPluginSignature("MCS Toolbox"));
			}
		});
		assertFalse(hasMenu(third, "MCS"));
		assertFalse(PluginManager.isLoaded(third.getId(), "MCS Toolbox"));
	}

	/**
	 * A graph whose start structure carries an eigenvalue gets its eigenvalue data on the node, and
	 * the node's popup shows it below the node's own text, with the decimals of "MCS Settings".
	 */
	@Test
	public void nodesWithEigenvaluesShowThemInTheirPopups() throws Exception {
		final MainFrame window = open("MCS eigenvalues");
		final WindowID eig = window.getId();
		RegularIndices J = new RegularIndices(new int[] { 1 });
		J.setEigenvalue(new Eigenvalue(Math.PI));
		RegularIndicesList list = new RegularIndicesList();
		list.add(J);
		PencilStructure pencil = new PencilStructure(new SingularIndices(BlockType.R, new int[] { 1, 1 }),
				new SingularIndices(BlockType.L), list);
		Result result = call(new CommandRequest(eig, Command.GRAPH_NEW,
				new StructureContainer<PencilStructure>(pencil, "Pencils", "", Strata.ORBIT, startSizes())));
		assertTrue(why(result), result.isSuccess());
		assertTrue(GraphManager.local(eig).getGraph().getStartNode().hasDataContainer(EigenvalueContainer.class));

		List<Integer> oneDecimal = popupBoxWidths(window, 1);
		assertEquals(2, oneDecimal.size());
		assertTrue(popupBoxWidths(window, 6).get(1) > oneDecimal.get(1));
	}

	/**
	 * Sets the decimals of "MCS Settings", opens the start node's popup as a right click does and
	 * answers the preferred width of each of its boxes, top to bottom.
	 */
	private static List<Integer> popupBoxWidths(final MainFrame window, int decimals) throws Exception {
		MCSOptions.showDecimals.set(decimals);
		final List<Integer> widths = new ArrayList<Integer>();
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				PopupHandler popups = new PopupHandler(window);
				ItemPopup popup = popups.showPopup(GraphManager.local(window.getId()).getGraph().getStartNode(),
						new AffineTransform(), true, true);
				for (Component box : popup.getRootPane().getComponents()) {
					if (box instanceof PopupCanvas) {
						widths.add(box.getPreferredSize().width);
					}
				}
				popups.hidePopups();
			}
		});
		return widths;
	}

	private static BlockParameters startBlocks() {
		BlockParameters blocks = new BlockParameters(BlockType.R, BlockType.L, BlockType.J, BlockType.N);
		blocks.setBlock(BlockType.R, new int[] { 1, 1 });
		blocks.setJBlock(new int[] { 1 }, 1);
		return blocks;
	}

	private static SizeParameters startSizes() {
		SizeParameters sizes = new SizeParameters();
		SizeParameter m = new SizeParameter("m");
		SizeParameter n = new SizeParameter("n");
		m.setValue(2);
		n.setValue(3);
		sizes.addParameter(m);
		sizes.addParameter(n);
		return sizes;
	}
}
