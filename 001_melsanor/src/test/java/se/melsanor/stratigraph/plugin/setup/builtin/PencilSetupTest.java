package se.melsanor.stratigraph.plugin.setup.builtin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.ASCIICharset;
import se.melsanor.stratigraph.core.util.Eigenvalue;

/**
 * The covering structures of the pencil expander, checked against the closure
 * hierarchy of matrix pencil orbits and bundles worked out by hand.
 */
public class PencilSetupTest {

	/** The direct sum sign of the canonical notation. */
	private static final String OPLUS = "\u2295";

	/** Gets the expander as the wizard does and sets the size m x n. */
	private static Expander<PencilStructure> expander(Strata strata, int m, int n) throws Exception {
		return MatrixSetupTest.expander("Pencils", strata, "m", m, "n", n);
	}

	private static String name(PencilStructure s) {
		return s.toString(ASCIICharset.charset, Notation.CANONICAL);
	}

	private static Set<String> names(Iterable<PencilStructure> structures) {
		Set<String> set = new HashSet<String>();
		for (PencilStructure s : structures)
			set.add(name(s));
		return set;
	}

	private static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	/** The one structure among the covers with the given name. */
	private static PencilStructure find(Iterable<PencilStructure> structures, String name) {
		for (PencilStructure s : structures)
			if (name(s).equals(name))
				return s;
		throw new AssertionError(name + " not found");
	}

	/** The regular pencil of the given Jordan blocks, added in the given order. */
	private static PencilStructure pencil(RegularIndices... blocks) {
		RegularIndicesList J = new RegularIndicesList();
		J.addAll(Arrays.asList(blocks));
		return new PencilStructure(new SingularIndices(BlockType.R), new SingularIndices(BlockType.L), J);
	}

	@Test
	public void orbit2x3CoversOfTheGenericPencil() throws Exception {
		// L2 (cod 0) covers L1+J1(mu) and L1+N1 (cod 2), and these are covered by L2 alone.
		Expander<PencilStructure> e = expander(Strata.ORBIT, 2, 3);
		PencilStructure generic = e.getMostGeneric();
		assertEquals("L_2", name(generic));
		Iterable<PencilStructure> down = e.getDownwardStructures(generic);
		assertEquals(set("L_1" + OPLUS + "J_1(l_1)", "L_1" + OPLUS + "N_1"), names(down));
		for (PencilStructure s : down) {
			assertEquals(2, s.cod(e.getStrata(), e.getSizeParameters()));
			assertEquals(set("L_2"), names(e.getUpwardStructures(s)));
		}
	}

	@Test
	public void orbit2x3ZeroPencilIsCoveredByTheRankOnePencils() throws Exception {
		// The zero pencil 3L0+2LT0 (cod 12) lies below the rank one orbits x y^T (a + b s),
		// of dimension 4 (cod 8), with a finite or an infinite eigenvalue.
		Expander<PencilStructure> e = expander(Strata.ORBIT, 2, 3);
		PencilStructure zero = e.getLeastGeneric();
		assertEquals(12, zero.cod(e.getStrata(), e.getSizeParameters()));
		assertEquals(set("2L_0" + OPLUS + "LT_0" + OPLUS + "J_1(l_1)", "2L_0" + OPLUS + "LT_0" + OPLUS + "N_1"),
				names(e.getUpwardStructures(zero)));
		assertEquals(true, e.hasUpwardStructures(zero));
		assertEquals(false, e.hasDownwardStructures(zero));
	}

	@Test
	public void orbit2x2BelowAJordanBlock() throws Exception {
		// J2(mu) (cod 2) covers the singular L0+LT1 and L1+LT0 (cod 3) and 2J1(mu) (cod 4),
		// which no singular pencil has in its closure. L0+LT1 is below every regular orbit of
		// cod 2 and covers the two orbits L0+LT0+J1(mu) and L0+LT0+N1 of cod 5.
		Expander<PencilStructure> e = expander(Strata.ORBIT, 2, 2);
		PencilStructure j2 = e.getMostGeneric();
		assertEquals("J_2(l_1)", name(j2));
		Iterable<PencilStructure> down = e.getDownwardStructures(j2);
		assertEquals(set("2J_1(l_1)", "L_0" + OPLUS + "LT_1", "L_1" + OPLUS + "LT_0"), names(down));
		PencilStructure singular = find(down, "L_0" + OPLUS + "LT_1");
		assertEquals(3, singular.cod(e.getStrata(), e.getSizeParameters()));
		assertEquals(set("J_1(l_1)" + OPLUS + "J_1(l_2)", "J_2(l_1)", "J_1(l_1)" + OPLUS + "N_1", "N_2"),
				names(e.getUpwardStructures(singular)));
		assertEquals(set("L_0" + OPLUS + "LT_0" + OPLUS + "J_1(l_1)", "L_0" + OPLUS + "LT_0" + OPLUS + "N_1"),
				names(e.getDownwardStructures(singular)));
	}

	@Test
	public void bundle2x2BelowTheGenericPencil() throws Exception {
		// Two distinct eigenvalues (cod 0) cover J2 and J1+N1 (cod 1); J2 covers 2J1 and the
		// two singular bundles (cod 3), and J1+N1 covers N2 (cod 2).
		Expander<PencilStructure> e = expander(Strata.BUNDLE, 2, 2);
		PencilStructure generic = e.getMostGeneric();
		assertEquals(0, generic.cod(e.getStrata(), e.getSizeParameters()));
		Iterable<PencilStructure> down = e.getDownwardStructures(generic);
		assertEquals(set("J_2(l_1)", "J_1(l_1)" + OPLUS + "N_1"), names(down));
		PencilStructure j2 = find(down, "J_2(l_1)");
		assertEquals(1, j2.cod(e.getStrata(), e.getSizeParameters()));
		assertEquals(set("J_1(l_1)" + OPLUS + "J_1(l_2)"), names(e.getUpwardStructures(j2)));
		assertEquals(set("2J_1(l_1)", "L_0" + OPLUS + "LT_1", "L_1" + OPLUS + "LT_0"),
				names(e.getDownwardStructures(j2)));
		assertEquals(set("N_2"), names(e.getDownwardStructures(find(down, "J_1(l_1)" + OPLUS + "N_1"))));
	}

	@Test
	public void bundle2x3BelowTheGenericPencil() throws Exception {
		// In the bundle L1+J1 has cod 1 and L1+N1 (cod 2) lies in its closure.
		Expander<PencilStructure> e = expander(Strata.BUNDLE, 2, 3);
		Iterable<PencilStructure> down = e.getDownwardStructures(e.getMostGeneric());
		assertEquals(set("L_1" + OPLUS + "J_1(l_1)"), names(down));
		assertEquals(1, down.iterator().next().cod(e.getStrata(), e.getSizeParameters()));
	}

	@Test
	public void mathStringsInEachNotation() throws Exception {
		Expander<PencilStructure> e = expander(Strata.ORBIT, 2, 3);
		PencilStructure s = find(e.getDownwardStructures(e.getMostGeneric()), "L_1" + OPLUS + "J_1(l_1)");
		assertEquals("L_1" + OPLUS + "J_1(l_1)", s.toString(ASCIICharset.charset, Notation.CANONICAL));
		assertEquals("R: 1 1  J(l_1):(1)", s.toString(ASCIICharset.charset, Notation.WEYR));
		assertEquals("R: 1  J(l_1):(1)", s.toString(ASCIICharset.charset, Notation.SEGRE));
		assertEquals("R: 1 1  d(l_1):(1)", s.toString(ASCIICharset.charset, Notation.INVARIANTS));
	}

	@Test
	public void eigenvaluesOfEqualModulusAreToldApart() throws Exception {
		// For a, b = 1, -1 and 1+i, 1-i: J2(a)+I2(b) built with its blocks in either order is one
		// node in a TreeSet, as the expanders keep their covers, and I2(a)+J2(b) is another.
		Eigenvalue[][] pairs = {{new Eigenvalue(1), new Eigenvalue(-1)}, {new Eigenvalue(1, 1), new Eigenvalue(1, -1)}};
		for (Eigenvalue[] ab : pairs) {
			Set<PencilStructure> set = new TreeSet<PencilStructure>();
			set.add(pencil(new RegularIndices(ab[0], 1, 1), new RegularIndices(ab[1], 2)));
			set.add(pencil(new RegularIndices(ab[1], 2), new RegularIndices(ab[0], 1, 1)));
			assertEquals(ab[0] + ", " + ab[1], 1, set.size());
			set.add(pencil(new RegularIndices(ab[0], 2), new RegularIndices(ab[1], 1, 1)));
			assertEquals(ab[0] + ", " + ab[1], 2, set.size());
		}
	}
}
