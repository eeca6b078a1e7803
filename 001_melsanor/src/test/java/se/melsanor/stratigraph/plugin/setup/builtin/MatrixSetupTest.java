package se.melsanor.stratigraph.plugin.setup.builtin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.junit.Assert.assertTrue;

import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.melsanor.stratigraph.Main;
import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.GraphMonitorAdapter;
import se.melsanor.stratigraph.core.graph.GraphRequestDispatcher;
import se.melsanor.stratigraph.core.graph.GraphRequestListener;
import se.melsanor.stratigraph.core.graph.GraphRequestProducer;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.gui.MainFrame;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;

/**
 * The whole graph of 2 x 2 matrices, orbit and bundle, from the expander that
 * the wizard gets from the registered setup and drawn by the window's graph,
 * checked against the closure hierarchy of Jordan structures worked out by hand.
 */
public class MatrixSetupTest {

	/** The window whose setups and graph the tests use. */
	private static MainFrame window;

	/**
	 * Gets the expander as the wizard does ({@code Setup.getExpander} by the
	 * setup's registered default signature) and sets its size parameters,
	 * given as name, value, ...
	 */
	@SuppressWarnings("unchecked")
	static <T extends Structure<T>> Expander<T> expander(String setupName, Strata strata, Object... sizes)
			throws Exception {
		if (window == null)
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					try {
						window = Main.openWindow("Setups", "-G",
								"gui.ShowStartWizard=false;gui.AskOnClose=false;gui.AskOnExit=false;gui.ShowSplash=false");
					} catch (Throwable t) {
						throw new RuntimeException(t);
					}
				}
			});
		Setup<T> setup = (Setup<T>) PluginManager.getLoadedSetup(window.getId(), setupName);
		Expander<T> e = setup.getExpander(setup.getSignature().getExpanders().getFirst(), strata);
		for (int i = 0; i < sizes.length; i += 2)
			e.getSizeParameters().getParameter((String) sizes[i]).setValue((Integer) sizes[i + 1]);
		return e;
	}

	/**
	 * Sends the most generic structure to the window's graph as the wizard
	 * does ({@code sendNewGraphEvent}), expands the complete graph and returns
	 * each drawn node with the nodes it covers.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Structure<T>> Map<T, TreeSet<T>> drawn(final String setupName, final Expander<T> e) throws Exception {
		final Graph graph = GraphManager.local(window.getId());
		final GraphRequestDispatcher requests = new GraphRequestDispatcher(new GraphRequestProducer() {
			public void addGraphRequestListener(GraphRequestListener listener) {}
			public void removeGraphRequestListener(GraphRequestListener listener) {}
		});
		requests.add(graph);
		final CountDownLatch ended = new CountDownLatch(1);
		graph.addGraphMonitorListener(new GraphMonitorAdapter() {
			@Override
			public void graphExpansionEnds(Graph g) {
				ended.countDown();
			}
		});
		final Setup<T> setup = (Setup<T>) PluginManager.getLoadedSetup(window.getId(), setupName);
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				requests.sendNewGraphEvent(e.getMostGeneric(), e, setup.getSignature());
				requests.sendExpandAllEvent(null, true);
			}
		});
		assertTrue(ended.await(30, TimeUnit.SECONDS));
		Map<T, TreeSet<T>> down = new TreeMap<T, TreeSet<T>>();
		for (CFNode n : graph.getGraph().getNodes())
			if (n instanceof CFStructureNode) {
				TreeSet<T> covered = new TreeSet<T>();
				for (CFEdge edge : n.getDownwardEdges())
					covered.add(((CFStructureNode<T>) edge.getDownwardNode()).getStructure());
				down.put(((CFStructureNode<T>) n).getStructure(), covered);
			}
		return down;
	}

	/**
	 * Expands the graph fully from the most generic structure and returns each
	 * node with the nodes it covers. Checks on the way that the upward covers
	 * are the downward ones reversed, that hasUpward/DownwardStructures agree
	 * with them, that the least generic structure is a node without covers
	 * and that the window draws the same graph.
	 */
	static <T extends Structure<T>> Map<T, TreeSet<T>> graph(String setupName, Expander<T> e) throws Exception {
		Map<T, TreeSet<T>> down = new TreeMap<T, TreeSet<T>>(), up = new TreeMap<T, TreeSet<T>>();
		LinkedList<T> queue = new LinkedList<T>();
		queue.add(e.getMostGeneric());
		while (!queue.isEmpty()) {
			T s = queue.removeFirst();
			if (down.containsKey(s))
				continue;
			down.put(s, set(e.getDownwardStructures(s)));
			up.put(s, set(e.getUpwardStructures(s)));
			assertEquals(s.toString(), !down.get(s).isEmpty(), e.hasDownwardStructures(s));
			assertEquals(s.toString(), !up.get(s).isEmpty(), e.hasUpwardStructures(s));
			queue.addAll(down.get(s));
			queue.addAll(up.get(s));
		}
		for (T s : down.keySet())
			for (T t : down.get(s))
				assertEquals(true, up.get(t).contains(s));
		for (T s : up.keySet())
			for (T t : up.get(s))
				assertEquals(true, down.get(t).contains(s));
		assertEquals(new TreeSet<T>(), down.get(e.getLeastGeneric()));
		assertFalse(e.hasUpwardStructures(e.getMostGeneric()));
		assertEquals(down, drawn(setupName, e));
		return down;
	}

	static <T extends Structure<T>> TreeSet<T> set(Iterable<T> structures) {
		TreeSet<T> set = new TreeSet<T>();
		for (T s : structures)
			set.add(s);
		return set;
	}

	/** The hierarchy given as node, covered nodes, node, covered nodes, ... */
	@SuppressWarnings("unchecked")
	static <T extends Structure<T>> Map<T, TreeSet<T>> hierarchy(Object... covers) {
		Map<T, TreeSet<T>> map = new TreeMap<T, TreeSet<T>>();
		for (int i = 0; i < covers.length; i += 2) {
			TreeSet<T> set = new TreeSet<T>();
			for (Object t : (Object[]) covers[i + 1])
				set.add((T) t);
			map.put((T) covers[i], set);
		}
		return map;
	}

	static Object[] covers(Object... structures) {
		return structures;
	}

	/** Jordan blocks of distinct eigenvalues, each given by its Weyr characteristic. */
	static RegularIndicesList J(int[]... weyr) {
		RegularIndicesList J = new RegularIndicesList();
		for (int[] w : weyr)
			J.add(new RegularIndices(w));
		return J;
	}

	static int[] w(int... weyr) {
		return weyr;
	}

	private static PencilStructure matrix(RegularIndicesList J) {
		return new PencilStructure(new SingularIndices(BlockType.R), new SingularIndices(BlockType.L), J);
	}

	private static Map<PencilStructure, TreeSet<PencilStructure>> graph(Strata strata) throws Exception {
		return graph("Matrices", MatrixSetupTest.<PencilStructure> expander("Matrices", strata, "n", 2));
	}

	/** J_2(a) covers aI. */
	@Test
	public void orbitsOf2x2Matrices() throws Exception {
		PencilStructure J2 = matrix(J(w(1, 1))), scalar = matrix(J(w(2)));
		assertEquals(hierarchy(J2, covers(scalar), scalar, covers()), graph(Strata.ORBIT));
	}

	/** Two eigenvalues cover J_2(a), which covers aI. */
	@Test
	public void bundlesOf2x2Matrices() throws Exception {
		PencilStructure two = matrix(J(w(1), w(1))), J2 = matrix(J(w(1, 1))), scalar = matrix(J(w(2)));
		assertEquals(hierarchy(two, covers(J2), J2, covers(scalar), scalar, covers()), graph(Strata.BUNDLE));
	}
}
