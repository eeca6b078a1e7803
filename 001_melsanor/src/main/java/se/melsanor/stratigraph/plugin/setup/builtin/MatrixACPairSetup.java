/*
 * Supplies orbit and bundle expanders for matrix pair structures that pair L-type singular indices
 * with a list of J blocks, sized by the parameters n and q. The setup creates one expander per
 * requested strata. The expander derives the least and most generic structures from n and q and
 * generates the structures one step down or up. Each has-method reproduces its generator's
 * conditions and must stay in step with it.
 */
package se.melsanor.stratigraph.plugin.setup.builtin;

import java.util.Set;
import java.util.TreeSet;

import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.structure.BlockIndicesException;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.MatrixSize;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.SizeParameter;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * A setup for the MatrixPairStructure
 */
public final class MatrixACPairSetup extends Setup<MatrixPairStructure> {

	public MatrixACPairSetup(WindowID id, SetupSignature initSignature) {
		super(id, initSignature);
	}

	public Strata[] getStratas() {
		return new Strata[] { Strata.ORBIT, Strata.BUNDLE };
	}

	/**
	 * Returns an expander for the indicated strata
	 */
	@Override
	public Expander<MatrixPairStructure> getExpander(Strata strata) {
		// A fresh expander is made on every call, always from the first expander signature; the
		// strata argument alone selects the orbit or bundle branches.
		return new MatrixACPairExpander(getWinID(), strata, getSignature().getExpanders().getFirst());
	}

	/**
	 * Equality ignores window and signature, so every instance of this setup equals every other.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof MatrixACPairSetup;
	}

	/**
	 * Expander used for the MatrixPairSetup.
	 */

	public static final class MatrixACPairExpander extends
			Expander<MatrixPairStructure> {

		public MatrixACPairExpander(WindowID id, Strata strata, SetupSignature.ExpanderSignature signature) {
			super(id, strata, signature);
			// The two parameters are kept in the inherited sp collection and are looked up again
			// by name whenever a structure or a size is derived.
			SizeParameter n = new SizeParameter("n");
			SizeParameter q = new SizeParameter("q");
			n.setConstraint((byte) 5, 0);
			q.setConstraint((byte) 5, 0);
			sp.addParameter(n);
			sp.addParameter(q);
		}

		public MatrixPairStructure createStructure() {
			RegularIndicesList jBlocks = new RegularIndicesList();
			SingularIndices sBlocks = new SingularIndices(BlockType.L);
			return new MatrixPairStructure(sBlocks, jBlocks);
		}

		/**
		 * This uses the L and J block types listed by getBlockParameters; if the L block is not a
		 * SingularIndices, the cast fails with ClassCastException.
		 */
		public MatrixPairStructure createStructure(BlockParameters blocks) {

			RegularIndicesList jBlocks = blocks.getJBlocks();
			SingularIndices sBlocks = (SingularIndices) blocks
					.getBlock(BlockType.L);
			return new MatrixPairStructure(sBlocks, jBlocks);
		}

		public BlockParameters getBlockParameters() {
			return new BlockParameters(BlockType.L, BlockType.J);
		}

		public Iterable<MatrixPairStructure> getDownwardStructures(
				MatrixPairStructure struct) throws BlockIndicesException {
			// Results go into a TreeSet, so identical structures from different moves appear once,
			// in the order that MatrixPairStructure's comparison defines.
			Set<MatrixPairStructure> generated = new TreeSet<MatrixPairStructure>();
			// Generate all S-trees:

			for (SingularIndices newSS : struct.S.minRightShifts(getStrata(),
					1)) {
				generated.add(new MatrixPairStructure(newSS, struct.J
						.clone(getStrata())));
			}

			// Only a last singular index of one, with more than one column in S, lets S lose that
			// index while J gains one; in the orbit strata J offers several outcomes, in the
			// bundle strata a single one.
			if (struct.S.isLastIndexOne() && struct.S.getColumns() > 1) {
				SingularIndices newS = struct.S.removeLastIndex(getStrata());

				if (getStrata().isOrbit()) {
					for (RegularIndicesList newJ : struct.J
							.addOrbitIndex(getStrata())) {
						// Every orbit outcome is paired with a separate clone of the reduced S.
						generated.add(new MatrixPairStructure(newS.clone(getStrata()),
								newJ));
					}
				} else // getStrata().isBundle() == true
				{
					generated.add(new MatrixPairStructure(newS, struct.J
							.addBundleIndex(getStrata())));
				}
			}

			// Generate all J-trees:
			for (RegularIndicesList newJ : struct.J.minLeftShifts(
					getStrata(), 0)) {
				generated.add(new MatrixPairStructure(struct.S
						.clone(getStrata()), newJ));
			}

			// Block merges are generated only for the bundle strata.
			if (getStrata().isBundle()) {
				for (RegularIndicesList newJ : struct.J.merges(getStrata())) {
					generated.add(new MatrixPairStructure(struct.S
							.clone(getStrata()), newJ));
				}
			}
			return generated;
		}

		public MatrixPairStructure getLeastGeneric() {
			SizeParameter n = sp.getParameter("n");
			// This must match the name registered in the constructor, here "q".
			SizeParameter q = sp.getParameter("q");
			RegularIndicesList jIndices = new RegularIndicesList();
			SingularIndices sIndices = null;
			// For n = 4 and q = 1 this yields J = [[4]] and L indices [1].
			jIndices.add(new RegularIndices(new int[] { n.getValue() }));
			sIndices = new SingularIndices(BlockType.L, new int[] { q.getValue() });
			return new MatrixPairStructure(sIndices, jIndices);
		}

		public MatrixPairStructure getMostGeneric() {
			SizeParameter n = sp.getParameter("n");
			SizeParameter q = sp.getParameter("q");
			int nValue = n.getValue();
			int qValue = q.getValue();
			SingularIndices sIndices = null;
			RegularIndicesList jIndices = new RegularIndicesList();
			// The array is filled with n/q + 1 copies of q, followed by the remainder n % q. With
			// n = 7 and q = 3, for example, it is [3, 3, 3, 1]. A q of zero throws
			// ArithmeticException here.
			int[] tempIndicesList = new int[nValue / qValue + 1 + 1];
			tempIndicesList[nValue / qValue + 1] = nValue % qValue;
			for (int i = 0; i <= nValue / qValue; i++) {
				tempIndicesList[i] = qValue;
			}
			sIndices = new SingularIndices(BlockType.L, tempIndicesList);
			return new MatrixPairStructure(sIndices, jIndices);
		}

		public MatrixSize getProblemSize() {
			SizeParameter n = sp.getParameter("n");
			SizeParameter q = sp.getParameter("q");
			// The pencil [A - sI; C] of the pair is (n+q) x n.
			return new MatrixSize(n.getValue() + q.getValue(), n.getValue());
		}

		public Iterable<MatrixPairStructure> getUpwardStructures(
				MatrixPairStructure struct) throws BlockIndicesException {
			// This is built the same way as getDownwardStructures but in reverse: S shifts left, J
			// gives its last index back to S, J shifts right, and the bundle strata splits blocks
			// instead of merging them.
			Set<MatrixPairStructure> generated = new TreeSet<MatrixPairStructure>();
			// Generate all S-trees:

			for (SingularIndices newSS : struct.S.minLeftShifts(getStrata(),
					1)) {
				generated.add(new MatrixPairStructure(newSS, struct.J
						.clone(getStrata())));
			}

			// J can hand an index back to S only if S already has a column. In the bundle strata J
			// gives up only a one-column block.
			if (struct.S.getColumns() > 0) {
				// Is there something to remove?
				SingularIndices newS = struct.S.addLastIndex(getStrata());

				for (RegularIndicesList newJ : struct.J.removeLastIndex(
						getStrata(), getStrata().isBundle())) {
					generated.add(new MatrixPairStructure(newS
							.clone(getStrata()), newJ));
				}
			}

			// Generate all J-trees:
			for (RegularIndicesList newJ : struct.J.minRightShifts(
					getStrata(), 0)) {
				generated.add(new MatrixPairStructure(struct.S
						.clone(getStrata()), newJ));
			}

			if (getStrata().isBundle()) {
				for (RegularIndicesList newJ : struct.J.splits(getStrata())) {
					generated.add(new MatrixPairStructure(struct.S
							.clone(getStrata()), newJ));
				}
			}

			return generated;
		}

		/**
		 * This is a quick test that matches getDownwardStructures branch for branch without
		 * allocating structures; keep both in step.
		 */
		public boolean hasDownwardStructures(MatrixPairStructure struct) {
			boolean isTrue = struct.S.hasMinRightShifts(false)
					|| (struct.S.isLastIndexOne() && struct.S.getColumns() > 1);

			isTrue = isTrue || struct.J.hasMinLeftShifts(true);

			if (getStrata().isBundle()) {
				isTrue = isTrue || struct.J.hasMerges();
			}

			return isTrue;
		}

		/**
		 * This matches getUpwardStructures: a move from J to S requires a column in S and a
		 * passing last-index check on J under the bundle flag.
		 */
		public boolean hasUpwardStructures(MatrixPairStructure struct) {
			boolean isTrue = struct.S.hasMinLeftShifts(false);
			isTrue = isTrue
					|| (struct.S.getColumns() > 0 && struct.J
							.isLastIndexOne(getStrata().isBundle()));
			isTrue = isTrue || struct.J.hasMinRightShifts(true)
					|| (getStrata().isBundle() && struct.J.hasSplits());

			return isTrue;
		}
	}
}
