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
 * A setup for square n x n matrices: their Jordan structures, held in a
 * {@link PencilStructure} with only J blocks.
 */
public final class MatrixSetup extends Setup<PencilStructure> {

	public MatrixSetup(WindowID winID, SetupSignature signature) {
		super(winID, signature);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MatrixSetup;
	}

	/**
	 * Expander used for the MatrixSetup: the J rules of the square pencils.
	 */
	public static final class MatrixExpander extends Expander<PencilStructure> {

		public MatrixExpander(WindowID winID, Strata strata, SetupSignature.ExpanderSignature signature) {
			super(winID, strata, signature);
			SizeParameter n = new SizeParameter("n");
			n.setConstraint((byte) 5, 0);
			sp.addParameter(n);
		}

		/**
		 * The structure of a matrix with the Jordan blocks J: R, L and N are empty.
		 */
		private static PencilStructure matrix(RegularIndicesList J) {
			return new PencilStructure(new SingularIndices(BlockType.R), new SingularIndices(BlockType.L), J);
		}

		@Override
		public PencilStructure createStructure() {
			return new PencilStructure();
		}

		@Override
		public PencilStructure createStructure(BlockParameters blocks) {
			RegularIndicesList J = blocks.getJBlocks();
			// The n parameter is overwritten with the size of the given blocks, so later calls
			// see this problem size.
			sp.getParameter("n").setValue(J.getSize().getm());
			return matrix(J);
		}

		@Override
		public BlockParameters getBlockParameters() {
			return new BlockParameters(BlockType.J);
		}

		@Override
		public Iterable<PencilStructure> getDownwardStructures(PencilStructure c) throws BlockIndicesException {
			Set<PencilStructure> expStruct = new TreeSet<PencilStructure>();
			for(RegularIndicesList expJ : c.J.minLeftShifts(strata, 0))
				expStruct.add(matrix(expJ));
			// Two eigenvalues coalesce only in the bundle strata.
			if(strata.isBundle())
				for(RegularIndicesList expJ : c.J.merges(strata))
					expStruct.add(matrix(expJ));
			return expStruct;
		}

		@Override
		public PencilStructure getLeastGeneric() {
			// One eigenvalue with n blocks of size one.
			int[] J = {sp.getParameter("n").getValue()};
			return matrix(new RegularIndicesList(new RegularIndices(J)));
		}

		@Override
		public PencilStructure getMostGeneric() {
			int nv = sp.getParameter("n").getValue();
			RegularIndicesList J = new RegularIndicesList();
			// Orbit strata get one regular block of n ones. Bundle strata get n one-row blocks {1}.
			int rows = strata.isOrbit() ? nv : 1;
			int blocks = strata.isOrbit() ? 1 : nv;
			for(int i = 0; i < blocks; i++) {
				int[] regBlock = new int[rows];
				for(int j = 0; j < rows; j++)
					regBlock[j] = 1;
				J.add(new RegularIndices(regBlock));
			}
			return matrix(J);
		}

		@Override
		public MatrixSize getProblemSize() {
			int n = sp.getParameter("n").getValue();
			return new MatrixSize(n, n);
		}

		@Override
		public Iterable<PencilStructure> getUpwardStructures(PencilStructure c) throws BlockIndicesException {
			Set<PencilStructure> expStruct = new TreeSet<PencilStructure>();
			for(RegularIndicesList expJ : c.J.minRightShifts(strata, 0))
				expStruct.add(matrix(expJ));
			// An eigenvalue splits in two only in the bundle strata.
			if(strata.isBundle())
				for(RegularIndicesList expJ : c.J.splits(strata))
					expStruct.add(matrix(expJ));
			return expStruct;
		}
	}
}
