package se.melsanor.stratigraph.core.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import se.melsanor.stratigraph.Main;
import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.GraphMonitorAdapter;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.plugin.setup.builtin.PencilSetup;
import se.melsanor.stratigraph.plugin.setup.builtin.PencilStructure;

/**
 * A window of the started program that shows the graph of the most generic m x n pencil, for the
 * tests of the window's panels.
 */
final class PencilWindow {

	/**
	 * Options that keep the window from asking anything.
	 */
	private static final String[] QUIET = { "-G",
			"gui.ShowStartWizard=false;gui.AskOnClose=false;gui.AskOnExit=false;gui.ShowSplash=false" };

	final MainFrame frame;
	final Graph graph;

	/**
	 * Opens the window and sends it the new graph, as the new graph wizard does.
	 */
	PencilWindow(final String name, final int m, final int n, final Strata strata) throws Exception {
		final MainFrame[] f = new MainFrame[1];
		onEDT(new Runnable() {
			@Override
			public void run() {
				try {
					f[0] = Main.openWindow(name, QUIET);
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
			}
		});
		frame = f[0];
		graph = GraphManager.local(frame.getId());
		final PencilSetup setup = (PencilSetup) PluginManager.getLoadedSetup(frame.getId(), "Pencils");
		final Expander<PencilStructure> expander = setup.getExpander(strata);
		expander.getSizeParameters().getParameter("m").setValue(m);
		expander.getSizeParameters().getParameter("n").setValue(n);
		onEDT(new Runnable() {
			@Override
			public void run() {
				graph.graphNew(expander.getMostGeneric(), expander, setup.getSignature());
			}
		});
		onEDT(new Runnable() {
			@Override
			public void run() {}
		});
	}

	/**
	 * Runs r on the event thread and waits for it.
	 */
	static void onEDT(final Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Runs r on the event thread, waits for the expansion that it starts to end, and then for the
	 * events that the end queued.
	 */
	void expand(final Runnable r) throws Exception {
		final CountDownLatch ended = new CountDownLatch(1);
		final GraphMonitorAdapter l = new GraphMonitorAdapter() {
			@Override
			public void graphExpansionEnds(final Graph g) {
				ended.countDown();
			}
		};
		graph.addGraphMonitorListener(l);
		onEDT(r);
		ended.await(60, TimeUnit.SECONDS);
		graph.removeGraphMonitorListener(l);
		onEDT(new Runnable() {
			@Override
			public void run() {}
		});
	}

	/**
	 * The menu item of the window's menu bar with the given text.
	 */
	JMenuItem menuItem(final String text) {
		for (MenuElement menu : frame.getJMenuBar().getSubElements()) {
			for (Component c : ((JMenu) menu).getMenuComponents()) {
				if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
					return (JMenuItem) c;
			}
		}
		throw new AssertionError("No menu item " + text);
	}

	/**
	 * Clicks the menu item with the given text on the event thread.
	 */
	Runnable click(final String text) {
		return new Runnable() {
			@Override
			public void run() {
				menuItem(text).doClick();
			}
		};
	}

	/**
	 * Every component of the given type under root, in depth-first order.
	 */
	static <C> List<C> findAll(final Container root, final Class<C> type) {
		final List<C> found = new ArrayList<C>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(findAll((Container) c, type));
		}
		return found;
	}
}
