/*
 * Opens application windows through Main.openWindow on the Swing event thread and checks the
 * frame's panels, how -G and -L command-line options reach the global and per-window preferences,
 * that -h yields no window, and what the new, close and copy-graph window commands do. Every
 * window gets the QUIET options first and the test's own arguments after them. All tests share the
 * application's static state: the window list and PreferenceManager. So counts are compared before
 * and after each step, and a changed option is set back in a finally block.
 */
package se.melsanor.stratigraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.gui.ButtonPanel;
import se.melsanor.stratigraph.core.gui.MainFrame;
import se.melsanor.stratigraph.core.gui.MainPanel;
import se.melsanor.stratigraph.core.gui.MenuPanel;
import se.melsanor.stratigraph.core.gui.StatusPanel;
import se.melsanor.stratigraph.core.datatype.Command;
import se.melsanor.stratigraph.core.plugin.StructureContainer;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.SizeParameter;
import se.melsanor.stratigraph.core.structure.SizeParameters;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.plugin.extension.builtin.CommandRequest;
import se.melsanor.stratigraph.plugin.setup.builtin.PencilStructure;

/**
 * Tests of the program start, the command line and the window commands, run through
 * {@link Main#openWindow(String, String...)} and the window's dispatchers.
 */
public class MainTest {

	/**
	 * Options that keep the windows of these tests from asking anything.
	 */
	private static final String[] QUIET = { "-G",
			"gui.ShowStartWizard=false;gui.AskOnClose=false;gui.AskOnExit=false;gui.ShowSplash=false" };

	/**
	 * Opens a window on the event thread, with the quiet options before the given arguments.
	 */
	private static MainFrame open(final String name, final String... args) throws Exception {
		// Arrays.asList(QUIET) is a fixed-size view backed by the constant, so it is copied into
		// an ArrayList before the test's arguments are added; QUIET itself is left unchanged.
		final List<String> all = new ArrayList<String>(Arrays.asList(QUIET));
		all.addAll(Arrays.asList(args));
		// A one-element array lets the anonymous Runnable hand the frame back to this method,
		// because a captured local must be final.
		final MainFrame[] frame = new MainFrame[1];
		// invokeAndWait blocks until run has finished, so the frame is set, or the failure is
		// known, when this returns.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					frame[0] = Main.openWindow(name, all.toArray(new String[all.size()]));
				} catch (Throwable t) {
					// The wrapped failure reaches the test thread as the InvocationTargetException
					// that invokeAndWait throws.
					throw new RuntimeException(t);
				}
			}
		});
		// Can be null, as with -h, where openWindow returns no window.
		return frame[0];
	}

	/**
	 * Runs a window command on the event thread.
	 */
	private static void onEDT(final Runnable r) throws Exception {
		// invokeAndWait throws an Error when called on the event thread itself, so this is only
		// called from the test thread.
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Windows of earlier tests stay open, so tests compare this count before and after a step
	 * rather than to a fixed number.
	 */
	private static int windows() {
		return Application.getApplication().getNumberWindows();
	}

	@Test
	public void windowOpensWithItsPanels() throws Exception {
		final MainFrame frame = open("Panels");
		assertTrue(frame.isVisible());
		assertTrue(frame.getJMenuBar() instanceof MenuPanel);
		final List<Class<?>> parts = new ArrayList<Class<?>>();
		for (Component c : frame.getContentPane().getComponents())
			parts.add(c.getClass());
		// The content pane must hold exactly these three panels, in this order.
		assertEquals(Arrays.<Class<?>> asList(ButtonPanel.class, MainPanel.class, StatusPanel.class), parts);
		// The designers are loaded before the graph and the frame need them.
		assertNotNull(PluginManager.getActiveNodeDesigner(frame.getId()));
		assertTrue(PluginManager.isLoaded(frame.getId(), "Command Controler"));
	}

	@Test
	public void barsFollowTheirOptions() throws Exception {
		// The finally block sets the toolbar option back to true, so this global value does not
		// carry into later tests.
		try {
			final MainFrame frame = open("Bars", "-G", "gui.ShowToolbar=false");
			JCheckBoxMenuItem toolbar = null;
			// Walks every menu's components for the check item with the text "Show Toolbar"; if
			// several match, the last one found is kept.
			for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
				for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents())
					if (c instanceof JCheckBoxMenuItem && "Show Toolbar".equals(((JCheckBoxMenuItem) c).getText()))
						toolbar = (JCheckBoxMenuItem) c;
			assertFalse(toolbar.isSelected());
		} finally {
			PreferenceManager.gui.showToolbar.set(true);
		}
	}

	@Test
	public void globalFlagSetsOption() throws Exception {
		// Set to 10 first, so the check below can only pass if the -G value 7 was applied.
		PreferenceManager.graph.animationSteps.set(10);
		open("Global", "-G", "graph.AnimationSteps=7");
		assertEquals(Integer.valueOf(7), PreferenceManager.graph.animationSteps.get());
	}

	@Test
	public void localPassSkipsGlobalFlagValue() throws Exception {
		// A -G pair comes before the -L pair, and the -L value 55 must still land in this window's
		// own preferences.
		final MainFrame frame = open("Local", "-G", "graph.AnimationSteps=8", "-L", "graph.NodeHSpace=55");
		assertEquals(Integer.valueOf(55), PreferenceManager.local(frame.getId()).graph.nodeHSpace.get());
	}

	@Test
	public void helpOpensNoWindow() throws Exception {
		open("Before help");
		final int n = windows();
		// The count is taken once a normal window is open; with -h, open must return null and the
		// count must not change.
		assertNull(open("Help", "-h"));
		assertEquals(n, windows());
	}

	@Test
	public void newAndCloseWindow() throws Exception {
		final MainFrame frame = open("New");
		final int n = windows();
		onEDT(new Runnable() {
			@Override
			public void run() {
				frame.adSystem.systemNewWindow();
			}
		});
		assertEquals(n + 1, windows());
		MainFrame newer = null;
		// The last window in iteration order is taken as the one just opened.
		for (MainFrame f : Application.<MainFrame> getApplication().getWindows())
			newer = f;
		final MainFrame last = newer;
		onEDT(new Runnable() {
			@Override
			public void run() {
				last.adSystem.systemClose();
			}
		});
		assertEquals(n, windows());
		// Once the window is closed, looking it up by its ID gives null.
		assertNull(Application.getApplication().getWindow(last.getId()));
	}

	@Test
	public void copyGraphToNewWindow() throws Exception {
		final MainFrame frame = open("Copy");
		// A 1 x 2 pencil with one singular block (R indices {1}), as an orbit graph.
		final PencilStructure pencil = new PencilStructure(new SingularIndices(BlockType.R, new int[] { 1 }),
				new SingularIndices(BlockType.L), new RegularIndicesList());
		// m and n are taken from the pencil's own size, so the container's sizes agree with its
		// structure.
		final SizeParameters sizes = new SizeParameters();
		final SizeParameter m = new SizeParameter("m");
		final SizeParameter n = new SizeParameter("n");
		m.setValue(pencil.size().getm());
		n.setValue(pencil.size().getn());
		sizes.addParameter(m);
		sizes.addParameter(n);
		onEDT(new Runnable() {
			@Override
			public void run() {
				// The graph must be created before the copy, so that the copy has nodes to
				// compare.
				assertTrue(Main.callExtension(new CommandRequest(frame.getId(), Command.GRAPH_NEW,
						new StructureContainer<PencilStructure>(pencil, "Pencils", "", Strata.ORBIT, sizes))).isSuccess());
			}
		});
		final int windows = windows();
		onEDT(new Runnable() {
			@Override
			public void run() {
				frame.adSystem.systemCopyGraph();
			}
		});
		assertEquals(windows + 1, windows());
		MainFrame newer = null;
		for (MainFrame f : Application.<MainFrame> getApplication().getWindows())
			newer = f;
		// The new window gets a graph of its own with the same nodes, so working in one window
		// leaves the other as it is.
		assertNotSame(GraphManager.local(frame.getId()).getGraph(), GraphManager.local(newer.getId()).getGraph());
		// Same node count, but a separate graph object.
		assertEquals(GraphManager.local(frame.getId()).getGraph().nodes(), GraphManager.local(newer.getId()).getGraph().nodes());
	}
}
