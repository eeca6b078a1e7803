package se.melsanor.stratigraph.plugin.setup.builtin;

import static org.junit.Assert.assertEquals;
import static se.melsanor.stratigraph.plugin.setup.builtin.MatrixSetupTest.J;
import static se.melsanor.stratigraph.plugin.setup.builtin.MatrixSetupTest.covers;
import static se.melsanor.stratigraph.plugin.setup.builtin.MatrixSetupTest.hierarchy;
import static se.melsanor.stratigraph.plugin.setup.builtin.MatrixSetupTest.w;

import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.Strata;

/**
 * The whole graph of (A,B) pairs with n = 2, p = 1 (2 x 3 pencils [A - sI, B]),
 * orbit and bundle, from the expander that the wizard gets from the registered setup and drawn by the window,
 * checked against the closure hierarchy worked out by hand.
 */
public class MatrixABPairSetupTest {

	/** The pair with the right singular block of Weyr characteristic R and the Jordan blocks J. */
	private static MatrixPairStructure pair(int[] R, RegularIndicesList J) {
		return new MatrixPairStructure(new SingularIndices(BlockType.R, R), J);
	}

	private static Map<MatrixPairStructure, TreeSet<MatrixPairStructure>> graph(Strata strata) throws Exception {
		return MatrixSetupTest.graph("Matrix Pairs (A B)", MatrixSetupTest.<MatrixPairStructure> expander("Matrix Pairs (A B)", strata, "n", 2, "p", 1));
	}

	/** L_2 covers L_1 + J_1(a), which covers L_0 + J_2(a) and L_0 + J_1(a) + J_1(b); L_0 + J_2(a) covers L_0 + aI. */
	@Test
	public void orbitsOfPairs() throws Exception {
		MatrixPairStructure L2 = pair(w(1, 1, 1), J()), L1 = pair(w(1, 1), J(w(1))), J2 = pair(w(1), J(w(1, 1))),
				two = pair(w(1), J(w(1), w(1))), scalar = pair(w(1), J(w(2)));
		assertEquals(hierarchy(L2, covers(L1), L1, covers(J2, two), J2, covers(scalar), two, covers(), scalar, covers()),
				graph(Strata.ORBIT));
	}

	/** A chain: L_2, L_1 + J_1(a), L_0 + J_1(a) + J_1(b), L_0 + J_2(a), L_0 + aI. */
	@Test
	public void bundlesOfPairs() throws Exception {
		MatrixPairStructure L2 = pair(w(1, 1, 1), J()), L1 = pair(w(1, 1), J(w(1))), J2 = pair(w(1), J(w(1, 1))),
				two = pair(w(1), J(w(1), w(1))), scalar = pair(w(1), J(w(2)));
		assertEquals(hierarchy(L2, covers(L1), L1, covers(two), two, covers(J2), J2, covers(scalar), scalar, covers()),
				graph(Strata.BUNDLE));
	}
}
