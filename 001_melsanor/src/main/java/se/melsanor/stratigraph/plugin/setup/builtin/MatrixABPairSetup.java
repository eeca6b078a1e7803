/*
 * Supplies orbit and bundle expanders for matrix pair structures built from R-type singular
 * indices and a list of J blocks, sized by the parameters n and p. The setup hands out an expander
 * for a strata. The expander builds the least and most generic structures from the current
 * parameter values. It then walks to neighbouring structures by shifting, moving, merging or
 * splitting indices. The has-methods repeat the tests of the generating methods without building
 * anything, so each pair must be changed together.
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

public final class MatrixABPairSetup extends Setup<MatrixPairStructure> {

	public MatrixABPairSetup(WindowID id, SetupSignature initSignature) {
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
		// Every call builds a new expander and always takes the first expander signature, whatever
		// strata is asked for; only the strata steers the branches of the generation methods.
		return new MatrixABPairExpander(getWinID(), strata, getSignature().getExpanders().getFirst());
	}

	/**
	 * Any two instances of this setup compare equal, whatever their window or signature.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof MatrixABPairSetup;
	}

	/**
	 * Expander used for the MatrixPairSetup.
	 */
	public static class MatrixABPairExpander extends
			Expander<MatrixPairStructure> {

		public MatrixABPairExpander(WindowID id, Strata strata, SetupSignature.ExpanderSignature signature) {
			super(id, strata, signature);
			// Both size parameters are stored in the inherited sp collection, where the
			// generic-structure and problem-size methods read their current values.
			SizeParameter n = new SizeParameter("n");
			SizeParameter q = new SizeParameter("p");
			n.setConstraint((byte) 5, 0);
			q.setConstraint((byte) 5, 0);
			sp.addParameter(n);
			sp.addParameter(q);
		}

		public MatrixPairStructure createStructure() {
			RegularIndicesList jBlocks = new RegularIndicesList();
			SingularIndices sBlocks = new SingularIndices(BlockType.R);
			return new MatrixPairStructure(sBlocks, jBlocks);
		}

		/**
		 * This reads the same R and J block types that getBlockParameters declares; the cast
		 * throws ClassCastException if the R block is not a SingularIndices.
		 */
		public MatrixPairStructure createStructure(BlockParameters blocks) {
			RegularIndicesList jBlocks = blocks.getJBlocks();
			SingularIndices sBlocks = (SingularIndices) blocks
					.getBlock(BlockType.R);
			return new MatrixPairStructure(sBlocks, jBlocks);
		}

		public BlockParameters getBlockParameters() {
			return new BlockParameters(BlockType.R, BlockType.J);
		}

		public Iterable<MatrixPairStructure> getDownwardStructures(
				MatrixPairStructure structure) throws BlockIndicesException {
			// A TreeSet drops structures that are reached by more than one move and keeps the
			// result sorted, which requires MatrixPairStructure to be comparable.
			Set<MatrixPairStructure> result = new TreeSet<MatrixPairStructure>();
			// Generate all S-trees:

			for (SingularIndices newSindices : structure.S
					.minRightShifts(getStrata(), 1)) {
				result.add(new MatrixPairStructure(newSindices,
						structure.J.clone(getStrata())));
			}

			// When the last singular index is one and S has more than one column, the index is
			// removed from S and J gains one; the orbit strata can yield several J lists, the
			// bundle strata exactly one.
			if (structure.S.isLastIndexOne() && structure.S.getColumns() > 1) {
				SingularIndices newSindices = structure.S
						.removeLastIndex(getStrata());

				if (getStrata().isOrbit()) {
					for (RegularIndicesList newJindices : structure.J
							.addOrbitIndex(getStrata())) {
						// Each J alternative gets its own clone of the shortened S instead of
						// sharing one object.
						result.add(new MatrixPairStructure(
								newSindices.clone(getStrata()), newJindices));
					}
				} else // getStrata().isBundle() == true
				{
					result.add(new MatrixPairStructure(newSindices, structure.J
							.addBundleIndex(getStrata())));
				}
			}

			// Generate all J-trees:

			for (RegularIndicesList newJindices : structure.J
					.minLeftShifts(getStrata(), 0)) {
				result.add(new MatrixPairStructure(
						structure.S.clone(getStrata()), newJindices));
			}

			// Merging J blocks counts as a downward move only in the bundle strata.
			if (getStrata().isBundle()) {
				for (RegularIndicesList newJindices : structure.J
						.merges(getStrata())) {
					result.add(new MatrixPairStructure(
							structure.S.clone(getStrata()), newJindices));
				}
			}

			return result;
		}

		public MatrixPairStructure getLeastGeneric() {
			// Names must match those registered in the constructor. Here the second parameter is
			// "p".
			SizeParameter n = sp.getParameter("n");
			SizeParameter q = sp.getParameter("p");
			// Worked example: n = 3 and p = 2 give one J block [3] and R indices [2].
			RegularIndicesList jIndices = new RegularIndicesList();
			SingularIndices sIndices = null;
			jIndices
					.add(new RegularIndices(new int[] { n.getValue() }));
			sIndices = new SingularIndices(BlockType.R, new int[] { q.getValue() });
			return new MatrixPairStructure(sIndices, jIndices);
		}

		public MatrixPairStructure getMostGeneric() {
			SizeParameter n = sp.getParameter("n");
			SizeParameter q = sp.getParameter("p");
			int nValue = n.getValue();
			int qValue = q.getValue();
			SingularIndices sIndices = null;
			RegularIndicesList jIndices = new RegularIndicesList();
			// The array has n/p + 2 slots: the first n/p + 1 hold p and the last holds n % p. For
			// n = 5 and p = 2 that gives [2, 2, 2, 1], and for n = 4 and p = 2 it gives [2, 2, 2,
			// 0]. A p of zero makes the division throw ArithmeticException.
			int[] tempIndicesList = new int[nValue / qValue + 1 + 1];
			tempIndicesList[nValue / qValue + 1] = nValue % qValue;
			for (int i = 0; i <= nValue / qValue; i++) {
				tempIndicesList[i] = qValue;
			}
			sIndices = new SingularIndices(BlockType.R, tempIndicesList);
			return new MatrixPairStructure(sIndices, jIndices);
		}

		public MatrixSize getProblemSize() {
			SizeParameter n = sp.getParameter("n");
			SizeParameter q = sp.getParameter("p");
			// The pencil [A - sI, B] of the pair is n x (n+p).
			return new MatrixSize(n.getValue(), n.getValue() + q.getValue());
		}

		public Iterable<MatrixPairStructure> getUpwardStructures(
				MatrixPairStructure structure) throws BlockIndicesException {
			// This mirrors getDownwardStructures: S shifts left instead of right, J hands its last
			// index back instead of receiving one, J shifts right, and splits replace merges.
			Set<MatrixPairStructure> result = new TreeSet<MatrixPairStructure>();
			// Generate all S-trees:

			for (SingularIndices newSindices : structure.S
					.minLeftShifts(getStrata(), 1)) {
				result.add(new MatrixPairStructure(newSindices,
						structure.J.clone(getStrata())));
			}

			// Moving an index from J back to S needs S to have at least one column. In the bundle
			// strata J gives up only a one-column block.
			if (structure.S.getColumns() > 0) {
				// Is there something to remove?
				SingularIndices newSindices = structure.S
						.addLastIndex(getStrata());

				for (RegularIndicesList newJindices : structure.J
						.removeLastIndex(getStrata(), getStrata().isBundle())) {
					result.add(new MatrixPairStructure(
							newSindices.clone(getStrata()), newJindices));
				}
			}

			// Generate all J-trees:

			for (RegularIndicesList newJindices : structure.J
					.minRightShifts(getStrata(), 0)) {
				result.add(new MatrixPairStructure(
						structure.S.clone(getStrata()), newJindices));
			}

			if (getStrata().isBundle()) {
				for (RegularIndicesList newJindices : structure.J
						.splits(getStrata())) {
					result.add(new MatrixPairStructure(
							structure.S.clone(getStrata()), newJindices));
				}
			}

			return result;
		}

		/**
		 * These are the same conditions that getDownwardStructures branches on, checked without
		 * building structures, so a change to either method must be repeated in the other.
		 */
		public boolean hasDownwardStructures(MatrixPairStructure structure) {
			boolean result = structure.S.hasMinRightShifts(false)
					|| (structure.S.isLastIndexOne() && structure.S.getColumns() > 1);

			result = result || structure.J.hasMinLeftShifts(true);

			if (getStrata().isBundle()) {
				result = result || structure.J.hasMerges();
			}

			return result;
		}

		/**
		 * This is the upward counterpart: the move from J to S needs S to have a column and needs
		 * J's last-index test to pass, with the bundle flag passed on.
		 */
		public boolean hasUpwardStructures(MatrixPairStructure structure) {
			boolean result = structure.S.hasMinLeftShifts(false);
			result = result
					|| (structure.S.getColumns() > 0 && structure.J
							.isLastIndexOne(getStrata().isBundle()));
			return result || structure.J.hasMinRightShifts(true)
					|| (getStrata().isBundle() && structure.J.hasSplits());
		}
	}
}
