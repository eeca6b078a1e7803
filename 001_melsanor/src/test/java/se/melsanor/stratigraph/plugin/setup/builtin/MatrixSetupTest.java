package se.melsanor.stratigraph.plugin.setup.builtin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

import se.melsanor.stratigraph.core.filter.FilterSignature;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature.ExpanderSignature;
import se.melsanor.stratigraph.core.sgx.SGXDocument;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;

/**
 * The whole graph of 2 x 2 matrices, orbit and bundle, from the expander that
 * the wizard gets from the setup, checked against the closure hierarchy of
 * Jordan structures worked out by hand.
 */
public class MatrixSetupTest {

	/**
	 * The setup signatures need their documents among the resources, so the
	 * setup gets this expander signature, which has none.
	 */
	static final class Signature implements ExpanderSignature {
		private final Class<?> expander;
		Signature(Class<?> expander) { this.expander = expander; }
		public void addFilter(String c, String n, String l) {}
		public void addFilter(String c) {}
		public void addFilter(FilterSignature f) {}
		public LinkedList<FilterSignature> getFilters() { return new LinkedList<FilterSignature>(); }
		public String getFullClassName() { return expander.getName(); }
		public String getClassName() { return expander.getSimpleName(); }
		public SGXDocument getInfoDoc() { return null; }
		public String getLabel() { return ""; }
		public String getMathSymbol() { return ""; }
		public SGXDocument getSetupDoc() { return null; }
		public Strata[] getStratas() { return new Strata[] {Strata.BUNDLE, Strata.ORBIT}; }
	}

	/**
	 * Gets the expander as the wizard does ({@code Setup.getExpander} by
	 * signature) and sets its size parameters, given as name, value, ...
	 */
	@SuppressWarnings("unchecked")
	static <T extends Structure<T>> Expander<T> expander(Setup<T> setup, Class<?> expander, Strata strata,
			Object... sizes) {
		Expander<T> e = setup.getExpander(new Signature(expander), strata);
		for (int i = 0; i < sizes.length; i += 2)
			e.getSizeParameters().getParameter((String) sizes[i]).setValue((Integer) sizes[i + 1]);
		return e;
	}

	/**
	 * Expands the graph fully from the most generic structure and returns each
	 * node with the nodes it covers. Checks on the way that the upward covers
	 * are the downward ones reversed, that hasUpward/DownwardStructures agree
	 * with them and that the least generic structure is a node without covers.
	 */
	static <T extends Structure<T>> Map<T, TreeSet<T>> graph(Expander<T> e) {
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

	private static Expander<PencilStructure> expander(Strata strata) {
		return expander(new MatrixSetup(null, null), MatrixSetup.MatrixExpander.class, strata, "n", 2);
	}

	/** J_2(a) covers aI. */
	@Test
	public void orbitsOf2x2Matrices() {
		PencilStructure J2 = matrix(J(w(1, 1))), scalar = matrix(J(w(2)));
		assertEquals(hierarchy(J2, covers(scalar), scalar, covers()), graph(expander(Strata.ORBIT)));
	}

	/** Two eigenvalues cover J_2(a), which covers aI. */
	@Test
	public void bundlesOf2x2Matrices() {
		PencilStructure two = matrix(J(w(1), w(1))), J2 = matrix(J(w(1, 1))), scalar = matrix(J(w(2)));
		assertEquals(hierarchy(two, covers(J2), J2, covers(scalar), scalar, covers()), graph(expander(Strata.BUNDLE)));
	}
}
