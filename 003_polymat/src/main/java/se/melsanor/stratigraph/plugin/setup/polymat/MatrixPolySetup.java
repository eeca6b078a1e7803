/*
 * Defines the setup for matrix polynomial structures and two expanders that build, validate and
 * step through them. Each expander keeps its size parameters in `sp`: m, n, d, and the hidden
 * nrank, isigma and csigma. Structures are made of singular blocks (R, L), regular blocks J and
 * infinite blocks N. The upward and downward methods turn one structure into a sorted,
 * duplicate-free set of neighbouring candidates, each built by changing one or two blocks with
 * `Strata`-aware operations. In the general expander, a linearization options panel feeds
 * `setSigma`, which writes isigma/csigma and the notation modifier. `adMonitor` keeps data
 * containers on graph structure nodes in step; `load` attaches the producer, monitor and panel,
 * and `unload` detaches them.
 */
package se.melsanor.stratigraph.plugin.setup.polymat;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.OptionEvent;
import se.melsanor.stratigraph.core.conf.OptionListener;
import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.GraphMonitorAdapter;
import se.melsanor.stratigraph.core.graph.GraphMonitorListener;
import se.melsanor.stratigraph.core.graph.GraphRequestDispatcher;
import se.melsanor.stratigraph.core.graph.GraphRequestListener;
import se.melsanor.stratigraph.core.graph.GraphRequestProducer;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.plugin.GuiChangeDispatcher;
import se.melsanor.stratigraph.core.plugin.GuiChangeListener;
import se.melsanor.stratigraph.core.plugin.GuiChangeProducer;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.structure.BlockIndicesException;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.InfiniteIndices;
import se.melsanor.stratigraph.core.structure.MatrixPolySize;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.SizeParameter;
import se.melsanor.stratigraph.core.structure.SizeParameters;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.Pair;
import se.melsanor.stratigraph.core.util.SGFontCharset;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Setup for matrix polynomial structures; it adds type-based equality and otherwise takes its
 * behaviour from `Setup`.
 */
public final class MatrixPolySetup extends Setup<MatrixPolyStructure> {

	public MatrixPolySetup(WindowID winID, SetupSignature signature) {
		super(winID, signature);
	}

	/**
	 * Equality depends on class alone, so setups for different windows or signatures compare
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof MatrixPolySetup;
	}

	/**
	 * Passes both arguments straight to `Setup`, which picks and builds the expander.
	 */
	@Override
	public Expander<MatrixPolyStructure> getExpander(SetupSignature.ExpanderSignature expSignature, Strata strata) {
		return super.getExpander(expSignature, strata);
	}

	/**
	 * Expander whose structures carry all four block kinds R, L, J and N. It sends options-panel
	 * events through `adChange` and accepts graph request listeners through `adGraph`.
	 */
	public static class MatrixPolyExpander extends Expander<MatrixPolyStructure>
			implements GuiChangeProducer, GraphRequestProducer {

		/**
		 * Shared by the two option listeners below and by `load`/`unload`. Its linearization and
		 * isigma options are the inputs to `setSigma`.
		 */
		final LinOptionsPanelComponent linearizationPanel;
		private final GuiChangeDispatcher 	adChange 	= new GuiChangeDispatcher(this);
		private final GraphRequestDispatcher adGraph 	= new GraphRequestDispatcher(this);
		
		
		public MatrixPolyExpander(WindowID winID, Strata strata,
				SetupSignature.ExpanderSignature signature) {
			super(winID, strata, signature);
			
			// The listeners are registered once here, in the constructor, and stay registered for
			// the life of the panel.
			linearizationPanel = LinearizationOptions.getOptionsPanel();
			// Maps the chosen linearization to an (i(sigma), c(sigma)) pair that sums to d-1. For
			// example, with d=4: First companion gives (3,0), Second gives (0,3), and Fiedler with
			// isigma 1 gives (1,2).
			linearizationPanel.linearization.addOptionListener(new OptionListener() {
				@Override
				public void optionChanged(OptionEvent event) {
					final Graph graph = GraphManager.local(getWinID());
					final Linearization lin = (Linearization)event.getOption().get();
					// d is read when the option changes, so the current degree is used rather than
					// the one at construction time.
					final int d = sp.getParameter("d").getValue();
					int ls, cs;
					switch(lin) { 
					case FiedlerLinearization:
						ls = linearizationPanel.isigma.get().intValue();
						// Fiedler keeps the panel's inversion count and takes consecutions as the
						// remainder. With d=5 and isigma=3, cs becomes 1.
						cs = d - ls - 1;
						break;
					case FirstCompanionForm:
						ls = d - 1;
						cs = 0;
						break;
					case SecondCompanionForm:
						ls = 0;
						cs = d - 1;
						break;
					// Any other choice gives (0,0), which `setSigma` accepts whatever d is.
					default:
						ls = 0;
						cs = 0;
					}
					// The node refresh below runs whether or not `setSigma` accepted the pair.
					setSigma(ls, cs, lin);
					graph.graphUpdateNodes();
				}
			});
			// Reacts only while Fiedler is selected, because the companion forms fix their own
			// counts. The same d-ls-1 rule then derives c(sigma).
			linearizationPanel.isigma.addOptionListener(new OptionListener() {
				@Override
				public void optionChanged(OptionEvent event) {
					if(
							linearizationPanel.linearization.get() 
							!= Linearization.FiedlerLinearization)
						return;
					final Graph graph = GraphManager.local(getWinID());
					final int d = sp.getParameter("d").getValue();
					final int ls = ((Integer)event.getOption().get()).intValue();
					final int cs = d - ls - 1;
					setSigma(ls, cs, Linearization.FiedlerLinearization);
					graph.graphUpdateNodes();
				}
			});
			
			// Same parameter setup as `setSizeParameters`. Both isigma and csigma get a second
			// constraint that refers to the d parameter.
			SizeParameter n = new SizeParameter("n");
			SizeParameter m = new SizeParameter("m");
			n.setConstraint((byte) 5, 0);
			m.setConstraint((byte) 5, 0);

			SizeParameter d = new SizeParameter("d");
			d.setConstraint((byte) 5, 0);
			d.setDescription("Degree, d");
			// `createStructure(BlockParameters)` returns null and `validate` returns false while d
			// has no value.
			d.setRequired(true);

			SizeParameter nrank = new SizeParameter("nrank");
			nrank.setConstraint((byte) 5, 0);
			nrank.setDescription("Normal rank");
			nrank.setHidden(true);

			SizeParameter isigma = new SizeParameter("isigma");
			SizeParameter csigma = new SizeParameter("csigma");
			isigma.setConstraint((byte) 5, 0);
			isigma.setConstraint((byte) 1, d);
			csigma.setConstraint((byte) 5, 0);
			csigma.setConstraint((byte) 1, d);
			isigma.setDescription("Inversions, i("
					+ SGFontCharset.charset.SIGMA
					+ ")");
			csigma.setDescription("Consecutions, c("
					+ SGFontCharset.charset.SIGMA
					+ ")");
			isigma.setHidden(true);
			csigma.setHidden(true);

			// Parameters are later fetched by name, so the order of addition matters only for how
			// they are listed.
			sp.addParameter(m);
			sp.addParameter(n);
			sp.addParameter(d);
			sp.addParameter(nrank);
			sp.addParameter(isigma);
			sp.addParameter(csigma);
		}

		@Override
		public void addGraphRequestListener(GraphRequestListener listener) {
			adGraph.add(listener);
		}

		@Override
		public void addGuiChangeListener(GuiChangeListener listener) {
			adChange.add(listener);
		}

		@Override
		public MatrixPolyStructure createStructure() {
			return new MatrixPolyStructure();
		}

		/**
		 * Builds a structure from the four blocks and derives the dimensions from its normal rank
		 * for degree d. m is L's rows plus nrank and n is R's rows plus nrank; for example, R with
		 * 2 rows, L with 0 rows and nrank 3 give m=3 and n=5. It then resets sigma to the plain
		 * polynomial (0,0) and returns null if `validate` rejects the result.
		 */
		@Override
		public MatrixPolyStructure createStructure(BlockParameters blockParameters) {
			if(!sp.getParameter("d").hasValue()) {
				return null;
			}
			RegularIndicesList	 	J 		= blockParameters.getJBlocks();
			InfiniteIndices			N 		= (InfiniteIndices)blockParameters.getBlock(BlockType.N);
			SingularIndices			R 		= (SingularIndices)blockParameters.getBlock(BlockType.R);
			SingularIndices			L 		= (SingularIndices)blockParameters.getBlock(BlockType.L);
			int 					d		= sp.getParameter("d").getValue();

			MatrixPolyStructure pencil;
			pencil = new MatrixPolyStructure(R, L, J, N);
			// `nrank` returns a double and the cast truncates it. A fractional rank is still
			// caught later by `validate`.
			int nrank = (int)pencil.nrank(d);
			sp.getParameter("m").setValue(L.getRows() + nrank);
			sp.getParameter("n").setValue(R.getRows() + nrank);
			setSigma(0, 0, Linearization.Polynomial);
			if(!validate(pencil, sp)) {
				return null;
			}
			return pencil;
		}

		@Override
		public void detachListeners() {
			detachListener(adMonitor);
		}

		/**
		 * Block order R, L, J, N. The constructor in `createStructure` reads the blocks back by
		 * type.
		 */
		@Override
		public BlockParameters getBlockParameters() {
			return new BlockParameters(new BlockType[] {
					BlockType.R, BlockType.L, BlockType.J, BlockType.N});
		}

		/**
		 * Collects every downward candidate into a `TreeSet`, which drops duplicates produced by
		 * different rules and orders the result by `MatrixPolyStructure`'s own ordering. Each rule
		 * changes one or two blocks and reuses the others unchanged.
		 */
		@Override
		public Iterable<MatrixPolyStructure> getDownwardStructures(
				MatrixPolyStructure structure) throws BlockIndicesException {
			Set<MatrixPolyStructure> result = new TreeSet<MatrixPolyStructure>();
			int d = sp.getParameter("d").getValue();
			// The truncated rank bounds the shifts below: J rows up to nrank and N rows up to
			// nrank-1, the same limits `validate` enforces.
			int nrank = (int)structure.nrank(d);

			for(SingularIndices newRight:structure.R.minRightShifts(strata, 1)) {
					result.add(
							new MatrixPolyStructure(
							newRight, structure.L, structure.J, structure.N));
			}

			for(SingularIndices newLeft:structure.L.minRightShifts(strata, 1)) {
					result.add(
							new MatrixPolyStructure(
							structure.R, newLeft, structure.J, structure.N));
			}

			// A trailing unit index of R, when R has more than one column, is moved out of R. For
			// an orbit it goes into J (one candidate per `addOrbitIndex` result) or into N. For a
			// bundle it goes into J via `addBundleIndex`.
			if(structure.R.isLastIndexOne()&&structure.R.getColumns() > 1) {
				if(strata.isOrbit()) {
					for(RegularIndicesList R:structure.J.addOrbitIndex(strata)) {
						result.add(new MatrixPolyStructure(
										structure.R.removeLastIndex(strata), 
										structure.L,
										R,
										structure.N)
						);
					}
					InfiniteIndices
						N = structure.N.addLastIndex(strata);
					MatrixPolyStructure
						P = new MatrixPolyStructure(
							structure.R.removeLastIndex(strata),
							structure.L,
							structure.J,
							N);
					// The N-variant is kept only while N's rows stay below the candidate's nrank,
					// matching the rule in `validate`.
					if(N.getRows() < P.nrank(d))
						result.add(P);
				} else {
					result.add(new MatrixPolyStructure(
									structure.R.removeLastIndex(strata), 
									structure.L,
									structure.J.addBundleIndex(strata), 
									structure.N)
					);
				}
			}

			// Mirror of the R rule above, applied to L.
			if(structure.L.isLastIndexOne()&&structure.L.getColumns() > 1) {
				if(strata.isOrbit()) {
					for(RegularIndicesList J:structure.J.addOrbitIndex(strata)) {
						result.add(new MatrixPolyStructure(
										structure.R, 
										structure.L.removeLastIndex(strata), 
										J,
										structure.N)
						);
					}
					InfiniteIndices
						N = structure.N.addLastIndex(strata);
					MatrixPolyStructure
						P = new MatrixPolyStructure(
							structure.R,
							structure.L.removeLastIndex(strata), 
							structure.J,
							N);
					if(N.getRows() < P.nrank(d))
						result.add(P);
				} else {
					result.add(new MatrixPolyStructure(
									structure.R, 
									structure.L.removeLastIndex(strata), 
									structure.J.addBundleIndex(strata), 
									structure.N)
					);
				}
			}

			for(RegularIndicesList newRightIndices:structure.J.minLeftShifts(strata, 0, nrank)) {
					result.add(
							new MatrixPolyStructure(
							structure.R, structure.L, newRightIndices, structure.N));
			}

			for(InfiniteIndices newInfinite:structure.N.minLeftShifts(strata, 0, nrank-1)) {
					result.add(
							new MatrixPolyStructure(
							structure.R, structure.L, structure.J, newInfinite));
			}

			// The size-redistribution step always runs for orbits. For bundles it runs only in the
			// listed J/N situations.
			boolean conditionEC = (
					strata.isOrbit() || 
					(structure.N.isEmpty() && structure.J.canApplyBundleRule()) || // EC-rule
					(!structure.N.isEmpty() && structure.J.isEmpty()) || // EC-rule
					(structure.N.getRows() > 1 && structure.J.getMinRows() > 1) // weird EC-rule extension
			);
			// n and h are the column counts of J and N. r and l are at least 1, so an empty R or L
			// counts as one column.
			if(conditionEC) {
				int n = structure.J.getColumns(),
						h = structure.N.getColumns(),
						r = Math.max(structure.R.getColumns(),1),
						l = Math.max(structure.L.getColumns(),1);
				// sum is the target total column count for R and L together. The step applies only
				// when the current r+l does not exceed it.
				int sum = n + h - d + 2;
				if(r + l <= sum) {
					int diff = sum - l - r;
					RegularIndicesList J = structure.J.decreaseIndices(strata);
					InfiniteIndices N = structure.N.decreaseIndices(strata);
					MatrixPolyStructure p;
					// Spreads the extra diff columns between R and L in every split. For example,
					// n=4, h=1, d=2 and r=l=1 give sum=5 and diff=3, so the (R,L) targets are
					// (4,1), (3,2), (2,3) and (1,4). J and N are decreased once and shared by all
					// of these candidates, and any candidate with non-positive nrank is dropped.
					for(int i=0;i<=diff;i++) {
						SingularIndices R, L;
						R = structure.R.increaseIndices(strata, r + diff - i);
						L = structure.L.increaseIndices(strata, l + i);
						p = new MatrixPolyStructure(R, L, J, N);
						if(p.nrank(d) > 0)
							result.add(p);
					}
				}
			}

			// Bundle-only rules: merge J blocks, fold a small J block into N, or move J's trailing
			// unit index into N.
			if(strata.isBundle()) {
				for(RegularIndicesList newJ:structure.J.merges(strata)) {
						result.add(new MatrixPolyStructure(
									structure.R, 
									structure.L,
									newJ, 
									structure.N)
						);
				}

				if(!structure.N.isEmpty()) {
					int i = 0;
					// i counts every J block, including skipped ones, so the position passed to
					// `clone` stays aligned with J's iteration order. Only blocks with fewer rows
					// than nrank are folded into N.
					for(RegularIndices ip:structure.J) {
						if(ip.getRows()<nrank) {
							InfiniteIndices newInfinite = structure.N.merge(
								strata, 
								ip.getWeyrBlocks());
							RegularIndicesList newRightIndices = structure.J.clone(strata, i);
							result.add(new MatrixPolyStructure(
													structure.R, 
													structure.L,
													newRightIndices, 
													newInfinite)
							);
						}
						i++;
					}
				}

				// Applies only when N is empty. The last list returned by `removeLastIndex` is
				// taken as the new J.
				if(structure.N.isEmpty() && structure.J.isLastIndexOne(true)) {
					LinkedList<RegularIndicesList> I;
					I = (LinkedList<RegularIndicesList>)structure.J.removeLastIndex(strata,true);
					InfiniteIndices N = structure.N.addLastIndex(strata);
					MatrixPolyStructure P = new MatrixPolyStructure(structure.R, structure.L, I.getLast(), N);
					if(N.getRows() < P.nrank(d))
						result.add(P);
				}
			}


			// Diagnostic output only: each candidate is printed, prefixed FAIL when `validate`
			// rejects it. All candidates are returned either way.
			if(PreferenceManager.verbose.get()) {
				System.out.println("Expand Downward; i(sigma)= "+
					sp.getParameter("isigma").getValue()+", "+
					"c(sigma)= "+sp.getParameter("csigma").getValue());
				final double sNrank = structure.nrank(d);
				for(MatrixPolyStructure s:result) {
					if(validate(s, sp)) {
						double tNrank = s.nrank(d);
						System.out.println(structure.toString()+
								" (nrank="+sNrank+")"+
								" -> "+
								s.toString()+
								" (nrank="+tNrank+")");
					} else {
						double tNrank = s.nrank(d);
						System.out.println("FAIL: "+
								structure.toString()+
								" (nrank="+sNrank+")"+
								" -> "+
								s.toString()+
								" (nrank="+tNrank+")");
					}
				}
			}

			return result;
		}

		/**
		 * Builds R with one index n-1, L with one index m-1, a single J block of d ones and an
		 * empty N. For example, m=2, n=3 and d=2 give R {2}, L {1} and J [1,1]. It also resets
		 * sigma to (0,0).
		 */
		@Override
		public MatrixPolyStructure getLeastGeneric() {
			int m = sp.getParameter("m").getValue();
			int n = sp.getParameter("n").getValue();
			int d = sp.getParameter("d").getValue();

			SingularIndices R = new SingularIndices(BlockType.R, new int[] {n-1});

			SingularIndices L = new SingularIndices(BlockType.L, new int[] {m-1});

			RegularIndicesList J = new RegularIndicesList();
			int [] idx = new int[d];

			for(int i=0;i<d;i++)
				idx[i] = 1;

			J.add(new RegularIndices(idx));
			setSigma(0, 0, Linearization.Polynomial);
			return new MatrixPolyStructure(R, L, J, new InfiniteIndices());
		}

		/**
		 * For non-square sizes, the singular block on the larger side gets d times the smaller
		 * dimension, split into full parts of |n-m|. For square sizes, J holds m*d unit entries:
		 * one block for an orbit, or m*d one-entry blocks for a bundle.
		 */
		@Override
		public MatrixPolyStructure getMostGeneric() {
			int m = sp.getParameter("m").getValue();
			int n = sp.getParameter("n").getValue();
			int d = sp.getParameter("d").getValue();

			int []idx = null;
			RegularIndicesList J = new RegularIndicesList();

			int sm = m*d, sn = n*d;
			if(m != n) {
				// tall (m > n)
				// fat (m < n)
				int sd = Math.abs(n-m);
				// For m=2, n=3 and d=2: sd=1, the total is 4, sk=4 and sr=0, so idx has sk+1
				// entries of sd plus the remainder: [1,1,1,1,1,0].
				int sk = (m>n?sn:sm)/sd;
				int sr = (m>n?sn:sm)%sd;
				idx = new int[sk + 2];
				idx[sk+1] = sr;
				for(int i=0;i<=sk;i++)
					idx[i] = sd;
			} else {
				// square (m = n)

				int sk, sl;
				if(strata.isOrbit()) {
					sk = sm;
					sl = 1;
				} else {
					sk = 1;
					sl = sm;
				}

				for(int i=0;i<sl;i++) {
					idx = new int[sk];
					for(int j=0;j<sk;j++) {
						idx[j] = 1;
					}
					J.add(new RegularIndices(idx));
				}
			}

			// idx goes to R when m<n and to L when m>n; the other singular block is empty. In the
			// square case, idx holds the last J block but neither singular block receives it.
			SingularIndices R = new SingularIndices(BlockType.R, (m<n)?idx:(new int[] {}));

			SingularIndices L = new SingularIndices(BlockType.L, (m>n)?idx:(new int[] {}));

			MatrixPolyStructure pencil = new MatrixPolyStructure(R, L, J, new InfiniteIndices());
			setSigma(0, 0, Linearization.Polynomial);
			return pencil;
		}

		/**
		 * Problem size is the three user-facing parameters m, n and d. The hidden ones are not
		 * included.
		 */
		@Override
		public MatrixPolySize getProblemSize() {
			SizeParameter m = sp.getParameter("m");
			SizeParameter n = sp.getParameter("n");
			SizeParameter d = sp.getParameter("d");
			return new MatrixPolySize(
					m.getValue(), n.getValue(), d.getValue());
		}

		/**
		 * Reverses the downward steps, using a `TreeSet` to drop duplicates. It covers R/L left
		 * shifts, moving a J or N trailing index into a non-empty R or L, right shifts of J and N,
		 * the column redistribution, and the bundle-only splits.
		 */
		@Override
		public Iterable<MatrixPolyStructure> getUpwardStructures(
				MatrixPolyStructure structure) throws BlockIndicesException {
			SingularIndices R, L;
			RegularIndicesList wJ;
			Set<MatrixPolyStructure> result = new TreeSet<MatrixPolyStructure>();

			for(SingularIndices newRight:structure.R.minLeftShifts(strata, 1)) {
					result.add(
							new MatrixPolyStructure(
							newRight, structure.L, structure.J, structure.N));
			}

			for(SingularIndices newLeft:structure.L.minLeftShifts(strata, 1)) {
					result.add(
							new MatrixPolyStructure(
							structure.R, newLeft, structure.J, structure.N));
			}

			// Each J produced by `removeLastIndex` (bundle mode for bundles) yields up to two
			// candidates: one that grows R and one that grows L. Either one is skipped when that
			// block is empty.
			for(RegularIndicesList newRightIndices:structure.J.removeLastIndex(strata, strata.isBundle())) {
					if(!structure.R.isEmpty())
						result.add(new MatrixPolyStructure(
								structure.R.addLastIndex(strata), 
								structure.L,
								newRightIndices, 
								structure.N)
						);
					if(!structure.L.isEmpty())
						result.add(new MatrixPolyStructure(
								structure.R, 
								structure.L.addLastIndex(strata), 
								newRightIndices, 
								structure.N)
						);
			}

			// For bundles, N must keep more than one column; an orbit may also remove N's last
			// column.
			if(structure.N.isLastIndexOne()&&(strata.isOrbit()||structure.N.getColumns() > 1)) {
				if(!structure.R.isEmpty())
					result.add(new MatrixPolyStructure(
								structure.R.addLastIndex(strata),
								structure.L,
								structure.J,
								structure.N.removeLastIndex(strata)));
				if(!structure.L.isEmpty())
					result.add(new MatrixPolyStructure(
								structure.R, 
								structure.L.addLastIndex(strata), 
								structure.J, 
								structure.N.removeLastIndex(strata))
				);
			}

			for(RegularIndicesList newRightIndices:structure.J.minRightShifts(strata, 0)) {
					result.add(
							new MatrixPolyStructure(
							structure.R, structure.L, newRightIndices, structure.N));
			}

			for(InfiniteIndices newInfinite:structure.N.minRightShifts(strata, 0)) {
					result.add(
							new MatrixPolyStructure(
							structure.R, structure.L, structure.J, newInfinite));
			}

			// Runs only when both R and L exist, because both are decreased. The diff=d+l+r-2
			// freed index units are then given to N and J.
			if(!structure.R.isEmpty() && !structure.L.isEmpty()) {
				int d = sp.getParameter("d").getValue();
				int n = structure.J.getColumns(),
						h = structure.N.getColumns(),
						l = structure.L.getColumns(),
						r = structure.R.getColumns();
				int diff = d+l+r-2;
				if(diff >= n + h) { // At least one index should be decreased
					R = structure.R.decreaseIndices(strata);
					L = structure.L.decreaseIndices(strata);
					InfiniteIndices N;
					// For orbits, or when J has columns, i units go to N and diff-i to J, for i
					// from h up to diff-n (orbit, or h>0) or just h. For example, an orbit with
					// d=2, l=r=1, n=1 and h=0 gives diff=2, so i runs over 0..1.
					if(strata.isOrbit()||n>0){
						int from=h, to;
						if(strata.isOrbit()||h>0)
							to = h + diff-n-h;
						else
							to = h;
						// The inner `break` leaves only the loop over J variants for this i. The
						// next N size is still tried.
						for(int i=from;i<=to;i++) {
							N = structure.N.increaseIndices(strata, i);
							for(RegularIndicesList J:structure.J.increaseIndices(strata, diff - i)) {
								MatrixPolyStructure pencil = new MatrixPolyStructure(R, L, J, N);
								if(N.getRows() < pencil.nrank(d))
									result.add(pencil);
								else
									break;
							}
						}
					} else { // n==0
						// A bundle with an empty J: when N is empty too, all diff units also go
						// into a single new J block. The candidate that puts diff units into N is
						// added whenever N stays below nrank.
						if(h == 0) {// check tail
							RegularIndices wJi = new RegularIndices();
							wJi = wJi.increaseIndices(strata, diff);
							RegularIndicesList I = new RegularIndicesList(wJi);
							result.add(new MatrixPolyStructure(R, L, I, structure.N));
						}
						N = structure.N.increaseIndices(strata, diff);
						MatrixPolyStructure pencil = new MatrixPolyStructure(R, L, structure.J, N);
						if(N.getRows() < pencil.nrank(d))
							result.add(pencil);
					}
				}
			}
			// Bundle-only rules: split J blocks, or split N into two parts where one part becomes
			// a J block and the other stays infinite. Both orders are added.
			if(strata.isBundle()) {
				for(RegularIndicesList newJ:structure.J.splits(strata)) {
						result.add(new MatrixPolyStructure(
									structure.R, 
									structure.L,
									newJ, 
									structure.N)
						);
				}

				for(Pair<InfiniteIndices>p:structure.N.split(strata)) {
					wJ = structure.J.clone(strata);
					wJ.add(new RegularIndices(p.second.getWeyrBlocks()));
					result.add(
							new MatrixPolyStructure(
							structure.R, structure.L, wJ, p.first));
					wJ = structure.J.clone(strata);
					wJ.add(new RegularIndices(p.first.getWeyrBlocks()));
					result.add(
							new MatrixPolyStructure(
							structure.R, structure.L, wJ, p.second));
				}
				
				// A one-column N whose last index is one is moved entirely into J as the block
				// {1}.
				if(structure.N.getColumns()==1 && structure.N.isLastIndexOne()) {
					wJ = structure.J.clone(strata);
					wJ.add(new RegularIndices(new int[]{1}));
					result.add(
							new MatrixPolyStructure(
							structure.R, structure.L, wJ, 
							structure.N.removeLastIndex(strata)));
				}
			}

			// Same diagnostic output as the downward case.
			if(PreferenceManager.verbose.get()) {
				System.out.println("Expand Upward; i(sigma)= "+
							sp.getParameter("isigma").getValue()+", "+
							"c(sigma)= "+sp.getParameter("csigma").getValue());
				int d = sp.getParameter("d").getValue();
				final double sNrank = structure.nrank(d);
				for(MatrixPolyStructure s:result) {
					if(validate(s, sp)) {
						double tNrank = s.nrank(d);
						System.out.println(structure.toString()+
								" (nrank="+sNrank+")"+
								" -> "+
								s.toString()+
								" (nrank="+tNrank+")");
					} else {
						double tNrank = s.nrank(d);
						System.out.println("FAIL: "+
								structure.toString()+
								" (nrank="+sNrank+")"+
								" -> "+
								s.toString()+
								" (nrank="+tNrank+")");
					}
				}
			}

			return result;
		}

		@Override
		public boolean isPolynomial() {
			return true;
		}

		/**
		 * Order matters: the producer is registered before the panel-add event is sent through
		 * `adChange`, and the panel's degree is set from d first. `unload` undoes these steps in
		 * reverse.
		 */
		@Override
		public void load() {
			PluginManager.attachProducer(getWinID(), this);
			attachListener(adMonitor);
			linearizationPanel.setDegree(sp.getParameter("d").getValue());
			adChange.sendOptionsPanelEvent(CollectionAction.ADD, linearizationPanel);
		}

		@Override
		public void removeGraphRequestListener(GraphRequestListener listener) {
			adGraph.remove(listener);
		}

		@Override
		public void removeGuiChangeListener(GuiChangeListener listener) {
			adChange.remove(listener);
		}
		
		
		/**
		 * Sets the inversion and consecution counts of the linearization
		 * and updates the notation modifier.
		 * @param ls number of inversions, i(sigma)
		 * @param cs number of consecutions, c(sigma)
		 * @param linType linearization shown in the notation
		 * @return whether the values were accepted; nothing is changed otherwise
		 */
		protected boolean setSigma(int ls, int cs, Linearization linType) {
			// linearization regularity eq "ls + cs = d - 1"
			final int d = sp.getParameter("d").getValue();
			// (0,0) is accepted for any d; any other pair must sum to d-1. With d=4, (1,2) is
			// stored but (2,2) is rejected and nothing changes.
			if(
					(ls != 0 || cs != 0) && 
					((ls+cs) != d-1))
				return false;
			sp.getParameter("isigma").setValue(ls);
			sp.getParameter("csigma").setValue(cs);
			// The modifier is the linearization's string form followed by ls and cs, separated by
			// colons.
			PreferenceManager.local(getWinID()).graph.notation.get()
				.setCustomModifier(linType.toString()+":"+ls+":"+cs);
			return true;
		}
		
		/**
		 * n, m and d must already exist in the given set because they are used without null
		 * checks. isigma and csigma are created when missing, and a new nrank parameter is added
		 * each time.
		 */
		@Override
		public void setSizeParameters(SizeParameters sp) {
			SizeParameter n = sp.getParameter("n");
			SizeParameter m = sp.getParameter("m");
			SizeParameter d = sp.getParameter("d");
			SizeParameter isigma = sp.getParameter("isigma");
			SizeParameter csigma = sp.getParameter("csigma");
			n.setConstraint((byte) 5, 0);
			m.setConstraint((byte) 5, 0);
			d.setConstraint((byte) 5, 0);
			d.setDescription("Degree, d");
			d.setRequired(true);
			
			SizeParameter nrank = new SizeParameter("nrank");
			nrank.setConstraint((byte) 5, 0);
			nrank.setDescription("Normal rank");
			nrank.setHidden(true);
			sp.addParameter(nrank);

			if(isigma == null) {
				isigma = new SizeParameter("isigma");
				sp.addParameter(isigma);
			}
			isigma.setConstraint((byte) 5, 0);
			isigma.setConstraint((byte) 1, d);
			isigma.setDescription("Inversions, i("
					+ SGFontCharset.charset.SIGMA
					+ ")");
			isigma.setHidden(true);
			if(csigma == null) {
				csigma = new SizeParameter("csigma");
				sp.addParameter(csigma);
			}
			csigma.setConstraint((byte) 5, 0);
			csigma.setConstraint((byte) 1, d);
			csigma.setDescription("Consecutions, c("
					+ SGFontCharset.charset.SIGMA
					+ ")");
			csigma.setHidden(true);

			// The parameter shadows the field, so `this.sp` names the expander's own set, which
			// receives a copy of the configured values.
			this.sp.copy(sp);
		}

		@Override
		public void unload() {
			adChange.sendOptionsPanelEvent(CollectionAction.DELETE, linearizationPanel);
			detachListener(adMonitor);
			PluginManager.detachProducer(getWinID(), this);
		}

		/**
		 * A structure is accepted when d has a value, its normal rank is a whole number, N has
		 * fewer rows than nrank, and no regular block has more rows than nrank. For example, with
		 * nrank 3, an N of 3 rows is rejected while a J block of 3 rows passes. The cast means any
		 * non-`MatrixPolyStructure` argument throws `ClassCastException`.
		 */
		@Override
		public boolean validate(Structure<?> structure,
				SizeParameters sizeParameters) {
			if(!sizeParameters.getParameter("d").hasValue())
				return false;
			RegularIndicesList in = structure.getRegularIndices();
			InfiniteIndices ip;

			ip = (InfiniteIndices)structure.getIndices(BlockType.N);
			double nrank;
			nrank = ((MatrixPolyStructure)structure).nrank(sizeParameters.getParameter("d").getValue());
			if(Math.floor(nrank)!=nrank)
				return false;

			if(ip.getRows()>=nrank)
				return false;

			Iterator<RegularIndices> iter = in.iterator();
			while(iter.hasNext()) {
				if(iter.next().getRows()>nrank)
					return false;
			}

			return true;
		}

		
		/**
		 * Keeps each graph node's `MatrixPolyContainer` in step with its structure and with the
		 * graph's expander size parameters. Non-structure nodes, other structure types and other
		 * actions are ignored.
		 */
		protected final GraphMonitorListener adMonitor = new GraphMonitorAdapter() {
			@Override
			public void graphNode(Graph graph,
					CollectionAction action, CFNode node) {
				if(!node.isStructureNode()) {
					return;
				}
				CFStructureNode structNode = (CFStructureNode)node;
				if(!(structNode.getStructure() instanceof MatrixPolyStructure)) 
					return;

				// UPDATE refreshes an existing container only. ADD creates one, or fills an
				// existing container that has no data yet.
				switch(action) {
				case UPDATE:
					MatrixPolyContainer container;
					container =
						node.getDataContainer(MatrixPolyContainer.class);
					if(container==null) 
						break;
					container.setStructure(structNode.getStructure());
					container.setSizeParameters(graph.getGraph().getExpander().getSizeParameters());
					break;
				case ADD:
					MatrixPolyStructure structure;
					structure = (MatrixPolyStructure)structNode.getStructure();
					if(!node.hasDataContainer(MatrixPolyContainer.class)) {
						node.addDataContainer(new MatrixPolyContainer(structure, graph.getGraph().getExpander().getSizeParameters()));
					} else {
						container =
								node.getDataContainer(MatrixPolyContainer.class);
						if(!container.hasData()) {
							container.setStructure(structure);
							container.setSizeParameters(graph.getGraph().getExpander().getSizeParameters());
						}
					}
					break;
				}
			}
		};
	}


	/**
	 * Full-rank variant: the single singular block, either R or L, is held in the structure's R
	 * position, and there is no separate L. nrank is stored in `sp` rather than recomputed per
	 * call. `load` and `unload` attach only the graph monitor, with no producer registration or
	 * options panel.
	 */
	public static class MatrixPolyFullRankExpander extends MatrixPolyExpander {
		public MatrixPolyFullRankExpander(WindowID winID, Strata strata,
				SetupSignature.ExpanderSignature signature) {
			super(winID, strata, signature);
		}

		/**
		 * The singular block type follows the sizes once every parameter has a value: L when m>n,
		 * otherwise R. It defaults to R while any parameter is empty.
		 */
		@Override
		public MatrixPolyStructure createStructure() {
			SingularIndices R = null;
			if(!sp.anyEmpty()) {
				SizeParameter 	m = sp.getParameter("m"),
								n = sp.getParameter("n");
				int mv = m.getValue(),
					nv = n.getValue();
				if(nv > mv)
					R = new SingularIndices(BlockType.R);
				else if(mv > nv)
					R = new SingularIndices(BlockType.L);
				else
					R = new SingularIndices(BlockType.R);
			} else {
				R = new SingularIndices(BlockType.R);
			}
			RegularIndicesList J = new RegularIndicesList();
			return new MatrixPolyStructure(R, J);
		}

		/**
		 * Which block is present fixes the companion form: R gives (0,d-1), L gives (d-1,0), and
		 * neither (m=n) gives (0,d-1) with an index-less R. The side without a singular block gets
		 * just the rank, so R with 2 rows and rank 3 gives m=3 and n=5.
		 */
		@Override
		public MatrixPolyStructure createStructure(
				BlockParameters blockParameters) {
			if(!sp.getParameter("d").hasValue()) {
				return null;
			}
			InfiniteIndices	N = null;
			SingularIndices R = null;
			int m = 0, n = 0;
			RegularIndicesList 		J = blockParameters.getJBlocks();
			N = (InfiniteIndices)blockParameters.getBlock(BlockType.N);
			
			int d = sp.getParameter("d").getValue();
			if(blockParameters.hasBlocks(BlockType.R)) {
				R 		= (SingularIndices)blockParameters.getBlock(BlockType.R);
				n 		= R.getRows();
				setSigma(0, d-1, Linearization.SecondCompanionForm);
			} else if(blockParameters.hasBlocks(BlockType.L)) {
				R 		= (SingularIndices)blockParameters.getBlock(BlockType.L);
				m 		= R.getRows();
				setSigma(d-1, 0, Linearization.FirstCompanionForm);
			} else { // m=n
				R 		= new SingularIndices(BlockType.R, null);
				setSigma(0, d-1, Linearization.SecondCompanionForm);
			}

			MatrixPolyStructure pencil;
			pencil = new MatrixPolyStructure(R, J, N);
			int rank = (int)pencil.nrank(d);
			// Unlike the general expander, nrank is stored here because the downward step reads it
			// from `sp`.
			sp.getParameter("nrank").setValue(rank);
			sp.getParameter("m").setValue(m + rank);
			sp.getParameter("n").setValue(n + rank);
			if(!validate(pencil, sp)) {
				return null;
			}
			return pencil;
		}

		@Override
		public BlockParameters getBlockParameters() {
			Object[] options = {"m < n","m > n","m = n"};
			int opt = 0;
			// The question is asked only where a user can answer it, in an open window of this
			// expander; elsewhere (no application or window, as in MCS calls and tests) the first
			// choice, m < n, is taken. A closed dialog returns JOptionPane.CLOSED_OPTION (-1),
			// which falls through to the m = n branch.
			if(Application.getApplication() != null
					&& Application.getApplication().getWindow(getWinID()) != null)
			opt = JOptionPane.showOptionDialog(
					Application.getApplication().getWindow(getWinID()),
					"Which relation should the dimensions of the matrix polynomial have?",
					"Dimension relation",
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					options,
					options[0]);


			// Block order puts the singular block first, then N, then J.
			// `createStructure(BlockParameters)` detects which singular block was requested.
			if(opt == 0) // m < n
				return new BlockParameters(new BlockType[] {
						BlockType.R, BlockType.N, BlockType.J});
			else if(opt == 1) // m > n
				return new BlockParameters(new BlockType[] {
						BlockType.L, BlockType.N, BlockType.J});
			else // m = n
				return new BlockParameters(new BlockType[] {
						BlockType.N, BlockType.J});
		}

		/**
		 * Same rules as the general expander with no L block and no column-redistribution step.
		 * nrank comes from the stored parameter.
		 */
		@Override
		public Iterable<MatrixPolyStructure> getDownwardStructures(
				MatrixPolyStructure structure) throws BlockIndicesException {
			Set<MatrixPolyStructure> result = new TreeSet<MatrixPolyStructure>();
			int nrank = sp.getParameter("nrank").getValue();

			for(SingularIndices newRight:structure.R.minRightShifts(strata, 1)) {
					result.add(
							new MatrixPolyStructure(
							newRight, structure.J, structure.N));
			}

			if(structure.R.isLastIndexOne()&&structure.R.getColumns() > 1) {
				if(strata.isOrbit()) {
					for(RegularIndicesList R:structure.J.addOrbitIndex(strata)) {
						result.add(new MatrixPolyStructure(
										structure.R.removeLastIndex(strata), 
										R,
										structure.N)
						);
					}
					// For an orbit, the N-variant is added without the nrank check the general
					// expander applies.
					result.add(new MatrixPolyStructure(
									structure.R.removeLastIndex(strata),
									structure.J,
									structure.N.addLastIndex(strata))
					);
				} else {
					result.add(new MatrixPolyStructure(
							structure.R.removeLastIndex(strata),
							structure.J.addBundleIndex(strata), 
							structure.N));
				}
			}

			for(RegularIndicesList newRightIndices:structure.J.minLeftShifts(strata, 0, nrank)) {
					result.add(
							new MatrixPolyStructure(structure.R, newRightIndices, structure.N));
			}

			for(InfiniteIndices newInfinite:structure.N.minLeftShifts(strata, 0, nrank-1)) {
					result.add(
							new MatrixPolyStructure(structure.R, structure.J, newInfinite));
			}

			if(strata.isBundle()) {
				for(RegularIndicesList newJ:structure.J.merges(strata)) {
						result.add(new MatrixPolyStructure(
									structure.R, 
									newJ, 
									structure.N)
						);
				}

				if(!structure.N.isEmpty()) {
					int i = 0;
					for(RegularIndices ip:structure.J) {
						if(ip.getRows()<nrank) {
							InfiniteIndices newInfinite = structure.N.merge(
								strata, 
								ip.getWeyrBlocks());
							RegularIndicesList newRightIndices = structure.J.clone(strata, i);
							result.add(new MatrixPolyStructure(
													structure.R,
													newRightIndices, 
													newInfinite)
							);
						}
						i++;
					}
				}

				// Unlike the general expander, N need not be empty for this move.
				if(structure.J.isLastIndexOne(true)) {
					LinkedList<RegularIndicesList> I;
					I = (LinkedList<RegularIndicesList>)structure.J.removeLastIndex(strata,true);
					result.add(new MatrixPolyStructure(
									structure.R, 
									I.getLast(),
									structure.N.addLastIndex(strata))
					);
				}
			}


			// Prints only the candidates that `validate` rejects.
			if(PreferenceManager.verbose.get()) {
				System.out.println("Expand Downward; i(sigma)= "+
					sp.getParameter("isigma").getValue()+", "+
					"c(sigma)= "+sp.getParameter("csigma").getValue());
				for(MatrixPolyStructure s:result) {
					if(!validate(s, sp)) {
						int d = sp.getParameter("d").getValue();
						double sNrank = structure.nrank(d);
						double tNrank = s.nrank(d);
						System.out.println("FAIL: "+
									structure.toString()+
									" (nrank="+sNrank+")"+
									" -> "+
									s.toString()+
									" (nrank="+tNrank+")");
					}
				}
			}

			return result;
		}

		/**
		 * J gets one block of d entries, each equal to the smaller dimension. For non-square
		 * sizes, the singular block holds the size difference, and nrank becomes the smaller
		 * dimension. For example, m=2, n=5 and d=3 give J [2,2,2], R {3}, sigma (0,2) and nrank 2.
		 * The orbit and bundle branches build the same J.
		 */
		@Override
		public MatrixPolyStructure getLeastGeneric() {
			int m = sp.getParameter("m").getValue();
			int n = sp.getParameter("n").getValue();
			int d = sp.getParameter("d").getValue();

			int i=n-m;
			SingularIndices R = null;
			RegularIndicesList J = new RegularIndicesList();
			int idx[] = null;

			boolean rowRank = i>0,
					colRank = i<0;
			if(!(rowRank||colRank)) {
				// m = n
				idx = new int[d];
				for(i=0;i<d;i++)
					idx[i] = m;

				J.add(new RegularIndices(idx));
				R = new SingularIndices(BlockType.R, null);
				setSigma(0, d-1, Linearization.SecondCompanionForm);
				sp.getParameter("nrank").setValue(m);
			} else {
				if(strata.isOrbit()) {
					int v = 0;
					if(colRank)
						v = n;
					else
						v = m;

					idx = new int[d];
					for(i=0;i<d;i++)
						idx[i] = v;

					J.add(new RegularIndices(idx));
				} else {
					int v = 0;
					if(colRank)
						v = n;
					else
						v = m;

					idx = new int[d];
					for(i=0;i<d;i++)
						idx[i] = v;

					J.add(new RegularIndices(idx));
				}

				if(rowRank) {
					R = new SingularIndices(BlockType.R, new int[] {n-m});
					setSigma(0, d-1, Linearization.SecondCompanionForm);
					sp.getParameter("nrank").setValue(m);
				} else {
					R = new SingularIndices(BlockType.L, new int[] {m-n});
					setSigma(d-1, 0, Linearization.FirstCompanionForm);
					sp.getParameter("nrank").setValue(n);
				}
			}

			return new MatrixPolyStructure(R, J, new InfiniteIndices());
		}

		/**
		 * Square sizes give m*d unit J entries, as one block for an orbit or as one-entry blocks
		 * for a bundle. Otherwise the singular block is split as in the general expander. For
		 * example, m=3, n=1 and d=2 give absdif=2, div=1 and rem=0, so L is [2,2,0], sigma is
		 * (1,0) and nrank is 1.
		 */
		@Override
		public MatrixPolyStructure getMostGeneric() {
			SizeParameter m = sp.getParameter("m"),
						  n = sp.getParameter("n"),
						  d = sp.getParameter("d");
			int mv, nv, dv;
			mv = m.getValue(); nv = n.getValue(); dv = d.getValue();

			SingularIndices R = null;
			int idx[] = null;
			RegularIndicesList J = new RegularIndicesList();

			int df = nv - mv, smq = dv * mv, snq = dv * nv;
			boolean rowRank = df>0,
					colRank = df<0;
			if(!(rowRank||colRank)) {
				// m = n
				int md = 0, mr = 0;
				if(strata.isOrbit()) {
					md = smq;
					mr = 1;
				} else {
					md = 1;
					mr = smq;
				}
				for(int i=0;i<mr;i++) {
					idx = new int[md];
					for(int j=0;j<md;j++)
						idx[j] = 1;
					J.add(new RegularIndices(idx));
				}

				R = new SingularIndices(BlockType.R, null);
				setSigma(0, dv-1, Linearization.SecondCompanionForm);
				sp.getParameter("nrank").setValue(mv);
			} else {
				int absdif = Math.abs(df),
						 div = ((colRank?snq:smq)/absdif),
						 rem = ((colRank?snq:smq))%absdif;
				idx = new int[div + 2];
				idx[div+1] = rem;
				for(int i=0;i<=div;i++)
					idx[i] = absdif;

				if(rowRank) {
					setSigma(0, dv-1, Linearization.SecondCompanionForm);
					R = new SingularIndices(BlockType.R, idx);
					sp.getParameter("nrank").setValue(mv);
				} else {
					R = new SingularIndices(BlockType.L, idx);
					setSigma(dv-1, 0, Linearization.FirstCompanionForm);
					sp.getParameter("nrank").setValue(nv);
				}
			}

			return new MatrixPolyStructure(R, J, new InfiniteIndices());
		}

		@Override
		public Iterable<MatrixPolyStructure> getUpwardStructures(
				MatrixPolyStructure structure) throws BlockIndicesException {
			RegularIndicesList J;
			Set<MatrixPolyStructure> result = new TreeSet<MatrixPolyStructure>();

			for(SingularIndices newRight:structure.R.minLeftShifts(strata, 1)) {
					result.add(
							new MatrixPolyStructure(
							newRight, structure.J, structure.N));
			}

			// Moves into the singular block need it to exist. Moving N's trailing unit index is
			// limited to orbits.
			if(structure.R.exists()) {
				for(RegularIndicesList newRightIndices:structure.J.removeLastIndex(strata, strata.isBundle())) {
						result.add(new MatrixPolyStructure(
								structure.R.addLastIndex(strata), 
								newRightIndices,
								structure.N)
						);
				}

				if(structure.N.isLastIndexOne()&&strata.isOrbit()) {
					result.add(new MatrixPolyStructure(
								structure.R.addLastIndex(strata),
								structure.J,
								structure.N.removeLastIndex(strata)));
				}
			}

			for(RegularIndicesList newRightIndices:structure.J.minRightShifts(strata, 0)) {
					result.add(
							new MatrixPolyStructure(structure.R, newRightIndices, structure.N));
			}

			for(InfiniteIndices newInfinite:structure.N.minRightShifts(strata, 0)) {
					result.add(
							new MatrixPolyStructure(structure.R, structure.J, newInfinite));
			}

			// Same bundle split rules as the general expander, without an L block.
			if(strata.isBundle()) {
				for(RegularIndicesList newJ:structure.J.splits(strata)) {
						result.add(new MatrixPolyStructure(
									structure.R, 
									newJ, 
									structure.N)
						);
				}

				for(Pair<InfiniteIndices>p:structure.N.split(strata)) {
					J = structure.J.clone(strata);
					J.add(new RegularIndices(p.second.getWeyrBlocks()));
					result.add(
							new MatrixPolyStructure(
							structure.R, J, p.first));
					J = structure.J.clone(strata);
					J.add(new RegularIndices(p.first.getWeyrBlocks()));
					result.add(
							new MatrixPolyStructure(
							structure.R, J, p.second));
				}
				
				if(structure.N.getColumns()==1 && structure.N.isLastIndexOne()) {
					J = structure.J.clone(strata);
					J.add(new RegularIndices(new int[]{1}));
					result.add(
							new MatrixPolyStructure(
							structure.R, J, 
							structure.N.removeLastIndex(strata)));
				}
			}

			if(PreferenceManager.verbose.get()) {
				System.out.println("Expand Upward; i(sigma)= "+
							sp.getParameter("isigma").getValue()+", "+
							"c(sigma)= "+sp.getParameter("csigma").getValue());
				for(MatrixPolyStructure s:result) {
					if(!validate(s, sp)) {
						int d = sp.getParameter("d").getValue();
						double sNrank = structure.nrank(d);
						double tNrank = s.nrank(d);
						System.out.println("FAIL: "+
									structure.toString()+
									" (nrank="+sNrank+")"+
									" -> "+
									s.toString()+
									" (nrank="+tNrank+")");
					}
				}
			}

			return result;
		}

		/**
		 * Only the graph monitor is attached. This expander sends no options panel and registers
		 * no producer.
		 */
		@Override
		public void load() {
			attachListener(adMonitor);
		}

		@Override
		public void unload() {
			detachListener(adMonitor);
		}
	}
}
