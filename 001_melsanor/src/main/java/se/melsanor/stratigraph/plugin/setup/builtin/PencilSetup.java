package se.melsanor.stratigraph.plugin.setup.builtin;

import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.structure.BlockIndicesException;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.InfiniteIndices;
import se.melsanor.stratigraph.core.structure.MatrixSize;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.SizeParameter;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.Pair;
import se.melsanor.stratigraph.core.util.WindowID;

public final class PencilSetup extends Setup<PencilStructure> {
	
	public PencilSetup(WindowID winID, SetupSignature signature) {
		super(winID, signature);
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof PencilSetup;
	}

	@Override
	public Expander<PencilStructure> getExpander(SetupSignature.ExpanderSignature signature, Strata strata) {
		return super.getExpander(signature, strata);
	}

	public static final class MatrixPencilExpander extends Expander<PencilStructure> {
		
		public MatrixPencilExpander(WindowID winID, Strata strata, SetupSignature.ExpanderSignature signature) {
			super(winID, strata, signature);
			SizeParameter n = new SizeParameter("n");
			SizeParameter m = new SizeParameter("m");
			n.setConstraint((byte) 5, 0);
			m.setConstraint((byte) 5, 0);
			sp.addParameter(m);
			sp.addParameter(n);
		}

		@Override
		public PencilStructure createStructure() {
			return new PencilStructure();
		}

		@Override
		public PencilStructure createStructure(BlockParameters blocks) {
			RegularIndicesList J = blocks.getJBlocks();
			// These casts throw ClassCastException if the parameters hold another block kind.
			InfiniteIndices N = (InfiniteIndices) blocks.getBlock(BlockType.N);
			SingularIndices R = (SingularIndices) blocks.getBlock(BlockType.R);
			SingularIndices L = (SingularIndices) blocks.getBlock(BlockType.L);
			MatrixSize Rm = R.getSize();
			MatrixSize Lm = L.getSize();
			MatrixSize Jm = J.getSize();
			MatrixSize Nm = N.getSize();
			// The m and n parameters are overwritten with the summed sizes of the given blocks, so
			// later calls see this problem size.
			sp.getParameter("m").setValue(Rm.getm() + Lm.getm() + Jm.getm() + Nm.getm());
			sp.getParameter("n").setValue(Rm.getn() + Lm.getn() + Jm.getn() + Nm.getn());
			return new PencilStructure(R, L, J, N);
		}

		@Override
		public BlockParameters getBlockParameters() {
			return new BlockParameters(BlockType.R, BlockType.L, BlockType.J, BlockType.N);
		}

		@Override
		@SuppressWarnings("unchecked")
		public Iterable<PencilStructure> getDownwardStructures(PencilStructure c) throws BlockIndicesException {
			Set<PencilStructure> expStruct = new TreeSet<PencilStructure>();
			// Yield all instances Psi(R, L, J, N) obtainable from applying
			// the action RIGHT_DECREASE_R to Psi(R, L, J, N).
			for(SingularIndices expR : c.R.minRightShifts(strata, 1))
				expStruct.add(new PencilStructure(expR, c.L, c.J, c.N));
			// Yield all instances Psi(R, L, J, N) obtainable from applying
			// the action RIGHT_DECREASE_L to Psi(R, L, J, N).
			for(SingularIndices expL : c.L.minRightShifts(strata, 1))
				expStruct.add(new PencilStructure(c.R, expL, c.J, c.N));
			// Yield all instances Psi(R, L, J, N) obtainable from trying to
			// apply the action RIGHT_DECREASE_J to Psi(R, L, J, N).
			if(c.R.isLastIndexOne()) {
				// A one-column R is never reduced by this step.
				if(c.R.getColumns() > 1) {
					// Orbit strata give one result per orbit slot in J plus one with the index
					// moved into N. Bundle strata give a single bundle result.
					if(strata.isOrbit()) {
						// Add orbit to regular block.
						for(RegularIndicesList expJ : c.J.addOrbitIndex(strata)) {
							SingularIndices expR = c.R.removeLastIndex(strata);
							expStruct.add(new PencilStructure(expR, c.L, expJ, c.N));
						}
						// Add bundle to Weyr monomial indices.
						SingularIndices expR = c.R.removeLastIndex(strata);
						InfiniteIndices expN = c.N.addLastIndex(strata);
						expStruct.add(new PencilStructure(expR, c.L, c.J, expN));
					}
					else {
						// Add bundle to regular block.
						SingularIndices expR = c.R.removeLastIndex(strata);
						RegularIndicesList expJ = c.J.addBundleIndex(strata);
						expStruct.add(new PencilStructure(expR, c.L, expJ, c.N));
					}
				}
			}
			if(c.L.isLastIndexOne()) {
				// This mirrors the R case above for L.
				if(c.L.getColumns() > 1) {
					if(strata.isOrbit()) {
						// Add orbit to regular block.
						for(RegularIndicesList expJ : c.J.addOrbitIndex(strata)) {
							SingularIndices expL = c.L.removeLastIndex(strata);
							expStruct.add(new PencilStructure(c.R, expL, expJ, c.N));
						}
						// Add bundle to Weyr monomial indices.
						SingularIndices expL = c.L.removeLastIndex(strata);
						InfiniteIndices expN = c.N.addLastIndex(strata);
						expStruct.add(new PencilStructure(c.R, expL, c.J, expN));
					}
					else {
						// Add bundle to regular block.
						SingularIndices expL = c.L.removeLastIndex(strata);
						RegularIndicesList expJ = c.J.addBundleIndex(strata);
						expStruct.add(new PencilStructure(c.R, expL, expJ, c.N));
					}
				}
			}
			for(RegularIndicesList expJ : c.J.minLeftShifts(strata, 0))
				expStruct.add(new PencilStructure(c.R, c.L, expJ, c.N));
			for(InfiniteIndices expN : c.N.minLeftShifts(strata, 0))
				expStruct.add(new PencilStructure(c.R, c.L, c.J, expN));
			// Orbit strata always take this step. Bundle strata take it only if N is empty and J
			// allows the bundle rule, or N is non-empty and J is empty, or N has more than one row
			// and every J block has more than one row.
			if(strata.isOrbit() || (c.N.isEmpty() && c.J.canApplyBundleRule()) || (!c.N.isEmpty() && c.J.isEmpty()) ||
					(c.N.getRows() > 1 && c.J.getMinRows() > 1)) {
				int p = c.J.getColumns();
				int q = c.N.getColumns();
				int Lc = c.L.getColumns();
				int Rc = c.R.getColumns();
				// An empty R or L counts as one column. The new sizes must add up to p + q + 1
				// columns.
				int ls = Lc == 0 ? 1 : Lc;
				int rs = Rc == 0 ? 1 : Rc;
				if(rs + ls <= p + q + 1) {
					// t + 1 splits of the total are produced. For p=2, q=1, Lc=0, Rc=2: ls=1,
					// rs=2, t=1, so R and L grow by (3,1) and then (2,2). Each pair sums to 4 = p
					// + q + 1.
					int t = p + q - ls - rs + 1;
					RegularIndicesList expJ = c.J.decreaseIndices(strata);
					InfiniteIndices expN = c.N.decreaseIndices(strata); 
					for(int k = 0; k <= t; k++) {
						SingularIndices expR = c.R.increaseIndices(strata, rs + t - k);
						SingularIndices expL = c.L.increaseIndices(strata, ls + k);
						expStruct.add(new PencilStructure(expR, expL, expJ, expN));
					}
				}
			}
			if(strata.isBundle()) {
				// Merge regular blocks.
				for(RegularIndicesList expJ : c.J.merges(strata))
					expStruct.add(new PencilStructure(c.R, c.L, expJ, c.N));
				// Move a regular index of one to the infinite part.
				if(c.J.isLastIndexOne(true)) {
					// This cast relies on removeLastIndex returning a LinkedList. getLast() takes
					// the final entry of that list.
					LinkedList<RegularIndicesList> removed =
							(LinkedList<RegularIndicesList>) c.J.removeLastIndex(strata, true);
					expStruct.add(new PencilStructure(c.R, c.L, removed.getLast(), c.N.addLastIndex(strata)));
				}
				// Merge each regular block into the infinite part.
				if(!c.N.isEmpty()) {
					// k is the position of `regular` within J and is passed to clone. It must
					// advance in step with the loop.
					int k = 0;
					for(RegularIndices regular : c.J) {
						InfiniteIndices expN = c.N.merge(strata, regular.getWeyrBlocks());
						RegularIndicesList expJ = c.J.clone(strata, k);
						expStruct.add(new PencilStructure(c.R, c.L, expJ, expN));
						k++;
					}
				}
			}
			return expStruct;
		}

		@Override
		public PencilStructure getLeastGeneric() {
			SizeParameter m = sp.getParameter("m");
			SizeParameter n = sp.getParameter("n");
			// R holds the single index n and L the single index m, with no regular or infinite
			// part.
			int[] R = {n.getValue()};
			int[] L = {m.getValue()};
			return new PencilStructure(new SingularIndices(BlockType.R, R), new SingularIndices(BlockType.L, L),
					new RegularIndicesList(), new InfiniteIndices());
		}

		@Override
		public PencilStructure getMostGeneric() {
			SizeParameter m = sp.getParameter("m");
			SizeParameter n = sp.getParameter("n");
			int nv = n.getValue();
			int mv = m.getValue();
			int[] regBlock = null;
			RegularIndicesList J = new RegularIndicesList();
			// p = n - m. Its sign picks which singular part gets the block: R when n > m, L when n
			// < m, neither when they are equal.
			int p = nv - mv;
			int rs = p > 0 ? 1 : 0;
			int ls = p < 0 ? 1 : 0;
			if(ls == 0 && rs == 0) {
				// For square sizes, orbit strata get one regular block of m ones. Bundle strata
				// get m one-row blocks {1}.
				int rows = strata.isOrbit() ? mv : 1;
				int blocks = strata.isOrbit() ? 1 : mv;
				for(int i = 0; i < blocks; i++) {
					regBlock = new int[rows];
					for(int j = 0; j < rows; j++)
						regBlock[j] = 1;
					J.add(new RegularIndices(regBlock));	
				}
			}
			else {
				p = Math.abs(p);
				// For n=5, m=3: p=2, nv0=3, list=1, r=1, so regBlock = {2, 2, 1}. Its entries add
				// up to nv0 + p. The trailing remainder may be 0, as for n=4, m=2, which gives {2,
				// 2, 0}.
				int nv0 = ls != 0 ? nv : mv;
				int list = nv0 / p;
				int r = nv0 % p;
				regBlock = new int[list + 1 + 1];
				regBlock[list + 1] = r;
				for(int i = 0; i <= list; i++)
					regBlock[i] = p;
			}
			// Only one of R and L receives regBlock. The other gets an empty index array. J and N
			// stay empty in this branch.
			SingularIndices R = new SingularIndices(BlockType.R, rs != 0 ? regBlock : new int[] {});
			SingularIndices L = new SingularIndices(BlockType.L, ls != 0 ? regBlock : new int[] {});
			return new PencilStructure(R, L, J, new InfiniteIndices());
		}

		@Override
		public MatrixSize getProblemSize() {
			SizeParameter m = sp.getParameter("m");
			SizeParameter n = sp.getParameter("n");
			return new MatrixSize(m.getValue(), n.getValue());
		}

		@Override
		public Iterable<PencilStructure> getUpwardStructures(PencilStructure c) throws BlockIndicesException {
			Set<PencilStructure> expStruct = new TreeSet<PencilStructure>();
			// Yield all instances Psi(R, L, J, N) obtainable from applying
			// the action RIGHT_INCREASE_R to Psi(R, L, J, N).
			for(SingularIndices expR : c.R.minLeftShifts(strata, 1))
				expStruct.add(new PencilStructure(expR, c.L, c.J, c.N));
			// Yield all instances Psi(R, L, J, N) obtainable from applying
			// the action RIGHT_INCREASE_L to Psi(R, L, J, N).
			for(SingularIndices expL : c.L.minLeftShifts(strata, 1))
				expStruct.add(new PencilStructure(c.R, expL, c.J, c.N));
			// Yield all instances Psi(R, L, J, N) obtainable from applying
			// the action DECREASE_J to Psi(R, L, J, N).
			for(RegularIndicesList expJ : c.J.removeLastIndex(strata, strata.isBundle())) {
				// Now that J has one column less, R and/or L must get one
				// regular block that contains one index.
				if(!c.R.isEmpty())
					expStruct.add(new PencilStructure(c.R.addLastIndex(strata), c.L, expJ, c.N));
				if(!c.L.isEmpty())
					expStruct.add(new PencilStructure(c.R, c.L.addLastIndex(strata), expJ, c.N));
			}
			// Yield all instances Psi(R, L, J, N) obtainable from applying
			// the action DECREASE_N to Psi(R, L, J, N).
			if(c.N.isLastIndexOne() && strata.isOrbit()) {
				if(!c.R.isEmpty())
					expStruct.add(new PencilStructure(c.R.addLastIndex(strata), c.L, c.J, c.N.removeLastIndex(strata)));
				if(!c.L.isEmpty())
					expStruct.add(new PencilStructure(c.R, c.L.addLastIndex(strata), c.J, c.N.removeLastIndex(strata)));
			}
			// Yield all instances Psi(R, L, J, N) obtainable from applying
			// the action RIGHT_INCREASE_J to Psi(R, L, J, N).
			for(RegularIndicesList expJ : c.J.minRightShifts(strata, 0))
				expStruct.add(new PencilStructure(c.R, c.L, expJ, c.N));
			// Yield all instances Psi(R, L, J, N) obtainable from applying
			// the action RIGHT_INCREASE_N to Psi(R, L, J, N).
			for(InfiniteIndices expN : c.N.minRightShifts(strata, 0))
				expStruct.add(new PencilStructure(c.R, c.L, c.J, expN));
			if(!c.R.isEmpty() && !c.L.isEmpty()) {
				int p = c.J.getColumns();
				int q = c.N.getColumns();
				int Lc = c.L.getColumns();
				// Rc here is R columns plus L columns minus one. The step needs at least p + q of
				// them.
				int Rc = c.R.getColumns() + Lc - 1;
				if(Rc >= p + q) {
					SingularIndices expR = c.R.decreaseIndices(strata);
					SingularIndices expL = c.L.decreaseIndices(strata);
					// Bundle strata with no J columns put all Rc into N. When N is also empty,
					// they additionally put all Rc into a new single J block.
					if(!strata.isOrbit() && p <= 0) {
						if(q == 0) {
							RegularIndices R = new RegularIndices();
							RegularIndicesList expJ = new RegularIndicesList(R.increaseIndices(strata, Rc));
							InfiniteIndices expN = c.N;
							expStruct.add(new PencilStructure(expR, expL, expJ, expN));
						}
						InfiniteIndices expN = c.N.increaseIndices(strata, Rc);
						expStruct.add(new PencilStructure(expR, expL, c.J, expN));
					}
					else {
						// s columns go to N and Rc - s to J, so each pair sums to Rc. For example,
						// Rc=4, p=1, q=1 in orbit strata gives t=2 and splits (1,3), (2,2), (3,1).
						int t = strata.isOrbit() || q > 0 ? Rc - p - q : 0;
						for(int s = q; s <= q + t; s++) {
							InfiniteIndices tmpN = c.N.increaseIndices(strata, s);
							for(RegularIndicesList expJ : c.J.increaseIndices(strata, Rc - s))
								expStruct.add(new PencilStructure(expR, expL, expJ, tmpN));
						}
					}
				}
			}
			if(strata.isBundle()) {
				// APP(f_j): Yield Psi(R, L, J1, N) and Psi(R, L, J2, N).
				for(RegularIndicesList expJ : c.J.splits(strata))
					expStruct.add(new PencilStructure(c.R, c.L, expJ, c.N));
				// PPA(g_n): Yield Psi(R, L, J1, N1) and Psi(R, L, J2, N2).
				for(Pair<InfiniteIndices> expN : c.N.split(strata)) {
					// J is cloned before each add so c.J and the two results do not share the
					// appended block. Each split gives two structures, with either half kept in N
					// and the other moved into J.
					RegularIndicesList expJ = c.J.clone(strata);
					expJ.add(new RegularIndices(expN.second.getWeyrBlocks()));
					expStruct.add(new PencilStructure(c.R, c.L, expJ, expN.first));
					expJ = c.J.clone(strata);
					expJ.add(new RegularIndices(expN.first.getWeyrBlocks()));
					expStruct.add(new PencilStructure(c.R, c.L, expJ, expN.second));
				}
				// A one-column N whose index is one becomes a J block {1} and is removed from N.
				if(c.N.getColumns() == 1 && c.N.isLastIndexOne()) {
					// Yield pencil with the regular part of N removed.
					RegularIndicesList expJ = c.J.clone(strata);
					int[] J1 = {1};
					expJ.add(new RegularIndices(J1));
					expStruct.add(new PencilStructure(c.R, c.L, expJ, c.N.removeLastIndex(strata)));
				}
			}
			return expStruct;
		}
	}
}
