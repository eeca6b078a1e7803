package se.melsanor.stratigraph.plugin.setup.statespace;

import java.util.Set;
import java.util.TreeSet;

import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.structure.BlockIndicesException;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.SizeParameter;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.SystemPencilSize;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * A setup for state-space systems. Its expanders hold the controllability pair (A,B) and the
 * observability pair (A,C) in the pair form of {@link StateSpaceStructure}: the singular indices
 * in the R slot and the Jordan blocks J.
 */
public final class StateSpaceSetup extends Setup<StateSpaceStructure> {

	public StateSpaceSetup(WindowID id, SetupSignature signature) {
		super(id, signature);
	}

	/**
	 * Any two instances compare equal, whatever window or signature they were built with.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof StateSpaceSetup;
	}

	/**
	 * Expander of the pair form with the rules of the matrix pair expanders: S, the singular
	 * indices in the R slot, and the Jordan blocks J. The subclasses give the type of S and the
	 * name of the second size.
	 */
	abstract static class PairExpander extends Expander<StateSpaceStructure> {

		/**
		 * The block type of S, R for (A,B) and L for (A,C).
		 */
		private final BlockType type;

		/**
		 * The name of the second size, the columns of B or the rows of C.
		 */
		private final String size;

		PairExpander(WindowID id, Strata strata, SetupSignature.ExpanderSignature signature,
				BlockType type, String size, String description) {
			super(id, strata, signature);
			this.type = type;
			this.size = size;
			SizeParameter n = new SizeParameter("n");
			SizeParameter q = new SizeParameter(size);
			// n and the second size get the same constraint.
			n.setConstraint((byte) 5, 0);
			q.setConstraint((byte) 5, 0);
			n.setDescription("States, n");
			q.setDescription(description);
			sp.addParameter(n);
			sp.addParameter(q);
		}

		@Override
		public StateSpaceStructure createStructure() {
			// The empty structure has an S of this expander's type with no indices and no J
			// blocks; a graph file fills it in place.
			return new StateSpaceStructure(new SingularIndices(type), new RegularIndicesList());
		}

		@Override
		public StateSpaceStructure createStructure(BlockParameters blocks) {
			RegularIndicesList jBlocks = blocks.getJBlocks();
			SingularIndices sBlocks = (SingularIndices) blocks.getBlock(type);
			return new StateSpaceStructure(sBlocks, jBlocks);
		}

		@Override
		public BlockParameters getBlockParameters() {
			return new BlockParameters(type, BlockType.J);
		}

		@Override
		public Iterable<StateSpaceStructure> getDownwardStructures(
				StateSpaceStructure structure) throws BlockIndicesException {
			Set<StateSpaceStructure> result = new TreeSet<StateSpaceStructure>();
			// Generate all S-trees:

			for (SingularIndices newSindices : structure.R.minRightShifts(strata, 1)) {
				result.add(new StateSpaceStructure(newSindices, structure.J.clone(strata)));
			}

			// A trailing index of one moves from S to J only while S still keeps at least one
			// column afterwards.
			if (structure.R.isLastIndexOne() && structure.R.getColumns() > 1) {
				SingularIndices newSindices = structure.R.removeLastIndex(strata);

				if (strata.isOrbit()) {
					for (RegularIndicesList newJindices : structure.J.addOrbitIndex(strata)) {
						result.add(new StateSpaceStructure(newSindices.clone(strata), newJindices));
					}
				} else {
					result.add(new StateSpaceStructure(newSindices,
							structure.J.addBundleIndex(strata)));
				}
			}

			// Generate all J-trees:

			for (RegularIndicesList newJindices : structure.J.minLeftShifts(strata, 0)) {
				result.add(new StateSpaceStructure(structure.R.clone(strata), newJindices));
			}

			// J blocks are merged only in the bundle strata.
			if (strata.isBundle()) {
				for (RegularIndicesList newJindices : structure.J.merges(strata)) {
					result.add(new StateSpaceStructure(structure.R.clone(strata), newJindices));
				}
			}

			return result;
		}

		@Override
		public StateSpaceStructure getLeastGeneric() {
			int n = sp.getParameter("n").getValue();
			int q = sp.getParameter(size).getValue();
			// One J block of size n, and S holding the single index of the second size.
			RegularIndicesList jIndices = new RegularIndicesList();
			jIndices.add(new RegularIndices(new int[] { n }));
			return new StateSpaceStructure(new SingularIndices(type, new int[] { q }), jIndices);
		}

		@Override
		public StateSpaceStructure getMostGeneric() {
			int n = sp.getParameter("n").getValue();
			int q = sp.getParameter(size).getValue();
			// No J blocks; S holds n/q+1 indices of q and the remainder n%q, for example n=7 and
			// q=3 give {3, 3, 3, 1}.
			int[] tempIndicesList = new int[n / q + 1 + 1];
			tempIndicesList[n / q + 1] = n % q;
			for (int i = 0; i <= n / q; i++) {
				tempIndicesList[i] = q;
			}
			return new StateSpaceStructure(new SingularIndices(type, tempIndicesList),
					new RegularIndicesList());
		}

		@Override
		public Iterable<StateSpaceStructure> getUpwardStructures(
				StateSpaceStructure structure) throws BlockIndicesException {
			Set<StateSpaceStructure> result = new TreeSet<StateSpaceStructure>();
			// Generate all S-trees:

			for (SingularIndices newSindices : structure.R.minLeftShifts(strata, 1)) {
				result.add(new StateSpaceStructure(newSindices, structure.J.clone(strata)));
			}

			// Moving an index from J back to S needs S to have at least one column. In the bundle
			// strata J gives up only a one-column block.
			if (structure.R.getColumns() > 0) {
				SingularIndices newSindices = structure.R.addLastIndex(strata);

				for (RegularIndicesList newJindices : structure.J.removeLastIndex(strata,
						strata.isBundle())) {
					result.add(new StateSpaceStructure(newSindices.clone(strata), newJindices));
				}
			}

			// Generate all J-trees:

			for (RegularIndicesList newJindices : structure.J.minRightShifts(strata, 0)) {
				result.add(new StateSpaceStructure(structure.R.clone(strata), newJindices));
			}

			// Splits mirror the bundle-only merges of the downward direction.
			if (strata.isBundle()) {
				for (RegularIndicesList newJindices : structure.J.splits(strata)) {
					result.add(new StateSpaceStructure(structure.R.clone(strata), newJindices));
				}
			}

			return result;
		}
	}

	/**
	 * Expander of the controllability pair (A,B): right singular indices and Jordan blocks, n
	 * states and m inputs.
	 */
	public static final class ControllabilityPairExpander extends PairExpander {

		public ControllabilityPairExpander(WindowID id, Strata strata,
				SetupSignature.ExpanderSignature signature) {
			super(id, strata, signature, BlockType.R, "m", "Inputs, m");
		}

		/**
		 * @return the size of the system pencil [A - sI, B], n x (n+m)
		 */
		@Override
		public SystemPencilSize getProblemSize() {
			return new SystemPencilSize(sp.getParameter("n").getValue(),
					sp.getParameter("m").getValue(), 0);
		}
	}

	/**
	 * Expander of the observability pair (A,C): left singular indices and Jordan blocks, n
	 * states and p outputs.
	 */
	public static final class ObservabilityPairExpander extends PairExpander {

		public ObservabilityPairExpander(WindowID id, Strata strata,
				SetupSignature.ExpanderSignature signature) {
			super(id, strata, signature, BlockType.L, "p", "Outputs, p");
		}

		/**
		 * @return the size of the system pencil [A - sI; C], (n+p) x n
		 */
		@Override
		public SystemPencilSize getProblemSize() {
			return new SystemPencilSize(sp.getParameter("n").getValue(), 0,
					sp.getParameter("p").getValue());
		}
	}
}
