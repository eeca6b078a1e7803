package se.melsanor.stratigraph.plugin.setup.statespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import se.melsanor.stratigraph.Main;
import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.filter.Filter;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.GraphMonitorAdapter;
import se.melsanor.stratigraph.core.graph.GraphRequestDispatcher;
import se.melsanor.stratigraph.core.graph.GraphRequestListener;
import se.melsanor.stratigraph.core.graph.GraphRequestProducer;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.gui.MainFrame;
import se.melsanor.stratigraph.core.gui.OptionsPanel;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature.ExpanderSignature;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.WindowID;
import se.melsanor.stratigraph.filter.builtin.FiniteEigFilter;

/**
 * Tests of the State-Space System setup, loaded by its signature in a window started with
 * {@code -e "State-Space System"}: each pair expander, expanded fully from its most generic
 * structure, gives the same closure hierarchy as the built-in matrix pair setup of the same
 * problem; a filter that the signature declares hides, from the window's options panel, the
 * nodes it accepts.
 */
public class StateSpaceSetupTest {

	/** The window the setups are loaded in, and its id. */
	private static MainFrame frame;
	private static WindowID win;

	@BeforeClass
	public static void openWindow() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					frame = Main.openWindow("State space", "-G",
							"gui.ShowStartWizard=false;gui.AskOnClose=false;gui.AskOnExit=false;gui.ShowSplash=false",
							"-e", "State-Space System");
					win = frame.getId();
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
			}
		});
	}

	/**
	 * Expands up and down from the most generic structure of an n x q problem until no new
	 * structure comes, and returns the edges as "upper > lower" labels.
	 */
	private static <T extends Structure<T>> Set<String> hierarchy(final Expander<T> e, final String q,
			final int n, final int qv) throws Exception {
		e.getSizeParameters().getParameter("n").setValue(n);
		e.getSizeParameters().getParameter(q).setValue(qv);
		final Set<String> edges = new TreeSet<String>(), seen = new TreeSet<String>();
		final List<T> todo = new ArrayList<T>(Arrays.asList(e.getMostGeneric()));
		while (!todo.isEmpty()) {
			final T s = todo.remove(0);
			if (!seen.add(s.toString()))
				continue;
			for (T t : e.getDownwardStructures(s)) {
				edges.add(s + " > " + t);
				todo.add(t);
			}
			for (T t : e.getUpwardStructures(s)) {
				edges.add(t + " > " + s);
				todo.add(t);
			}
		}
		return edges;
	}

	/**
	 * Compares the expander of the given name, in orbit and bundle, with the built-in setup's.
	 */
	private static void sameAsBuiltin(final String expander, final String q, final String builtin,
			final String bq) throws Exception {
		final Setup<?> setup = PluginManager.getLoadedSetup(win, "State-Space System");
		assertTrue(setup instanceof StateSpaceSetup);
		ExpanderSignature sig = null;
		for (ExpanderSignature s : setup.getSignature().getExpanders())
			if (s.getClassName().equals(expander))
				sig = s;
		for (Strata strata : sig.getStratas()) {
			final Set<String> own = hierarchy(setup.getExpander(sig, strata), q, 3, 2);
			final Set<String> pair = hierarchy(
					PluginManager.getLoadedSetup(win, builtin).getExpander(strata.isOrbit() ? Strata.ORBIT
							: Strata.BUNDLE), bq, 3, 2);
			assertTrue(own.size() > 10);
			assertEquals(pair, own);
		}
	}

	@Test
	public void controllabilityPairAsMatrixPairAB() throws Exception {
		sameAsBuiltin("ControllabilityPairExpander", "m", "Matrix Pairs (A B)", "p");
	}

	@Test
	public void observabilityPairAsMatrixPairAC() throws Exception {
		sameAsBuiltin("ObservabilityPairExpander", "p", "Matrix Pairs (A C)", "q");
	}

	/**
	 * Every component of the given type under root, in depth-first order.
	 */
	private static <C> List<C> findAll(final Container root, final Class<C> type) {
		final List<C> found = new ArrayList<C>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(findAll((Container) c, type));
		}
		return found;
	}

	/**
	 * The fully expanded graph of 3 x 2 controllability pairs; the "Finite eigenvalues" row of
	 * the options panel set to Hide hides exactly the nodes with a Jordan block.
	 */
	@Test
	public void finiteEigFilterHidesNodesWithJordanBlocks() throws Exception {
		final StateSpaceSetup setup = (StateSpaceSetup) PluginManager.getLoadedSetup(win, "State-Space System");
		final ExpanderSignature sig = setup.getSignature().getExpanders().getFirst();
		final Expander<StateSpaceStructure> e = setup.getExpander(sig, sig.getStratas()[0]);
		e.getSizeParameters().getParameter("n").setValue(3);
		e.getSizeParameters().getParameter("m").setValue(2);
		final Graph graph = GraphManager.local(win);
		final GraphRequestDispatcher requests = new GraphRequestDispatcher(new GraphRequestProducer() {
			@Override
			public void addGraphRequestListener(final GraphRequestListener listener) {}

			@Override
			public void removeGraphRequestListener(final GraphRequestListener listener) {}
		});
		requests.add(graph);
		final CountDownLatch ended = new CountDownLatch(1);
		graph.addGraphMonitorListener(new GraphMonitorAdapter() {
			@Override
			public void graphExpansionEnds(final Graph g) {
				ended.countDown();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				requests.sendNewGraphEvent(e.getMostGeneric(), e, setup.getSignature());
				requests.sendExpandAllEvent(null, true);
			}
		});
		assertTrue(ended.await(30, TimeUnit.SECONDS));
		Filter filter = null;
		for (Filter f : e.getFilters())
			if (f instanceof FiniteEigFilter)
				filter = f;
		final String mask = String.valueOf(filter.getFilterMask());
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				for (JComboBox<?> c : findAll(findAll(frame.getContentPane(), OptionsPanel.class).get(0),
						JComboBox.class))
					if (c.getItemAt(0) instanceof VisualFilterState && mask.equals(c.getActionCommand()))
						c.setSelectedItem(VisualFilterState.HIDDEN);
			}
		});
		int hidden = 0, nodes = 0;
		for (CFNode node : graph.getGraph().getNodes())
			if (node instanceof CFStructureNode) {
				final boolean hide = filter.validate(node);
				hidden += hide ? 1 : 0;
				nodes++;
				assertEquals(hide ? VisualFilterState.HIDDEN : VisualFilterState.NORMAL, node.getFilterState());
			}
		assertTrue(hidden > 0 && hidden < nodes);
	}
}
