package se.melsanor.stratigraph.plugin.setup.statespace;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.structure.BlockIndices;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.InfiniteIndices;
import se.melsanor.stratigraph.core.structure.MatrixSize;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.SizeParameters;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.structure.StructureCastException;
import se.melsanor.stratigraph.core.structure.StructurePair;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Pair;
import se.melsanor.stratigraph.core.util.Text;

/**
 * A class for storing the indices of the singular, regular and infinite part of a block.
 */
public final class StateSpaceStructure extends Structure<StateSpaceStructure> {
	
	/**
	 * The right singular indices or the singular indices for baseline.
	 */
	public final SingularIndices R;
	
	/**
	 * The left singular indices.
	 */
	public final SingularIndices L;
	
	/**
	 * The list of regular indices.
	 */
	public final RegularIndicesList J;
	
	/**
	 * The infinite indices.
	 */
	public final InfiniteIndices N;
	
	/**
	 * A constructor with empty R, L and infinite indices.
	 */
	public StateSpaceStructure() {
		this(new SingularIndices(BlockType.R), 
				new SingularIndices(BlockType.L),
				new RegularIndicesList(),
				new InfiniteIndices());
	}
	
	/**
	 * Constructor based on array param. The array has to contain objects of element type
	 * SingularIndices, RegularIndices and InfiniteIndices. If there are several singular or
	 * infinite objects of the same type the last is used.
	 * @param param the indices objects
	 */
	public StateSpaceStructure(Object[] param) {
		SingularIndices R = null, L = null;
		InfiniteIndices N = null;
		
		// An empty array gives the same empty structure as the no-argument constructor.
		if(param.length == 0) {
			this.R = new SingularIndices(BlockType.R);
			this.L = new SingularIndices(BlockType.L);
			this.J = new RegularIndicesList();
			this.N = new InfiniteIndices();
			return;
		}
		
		J = new RegularIndicesList();
		
		// Entries of other types, including null, are skipped. Regular indices are kept in array
		// order. A SingularIndices not of type R is taken as L.
		for(Object obj : param) {
			if(obj instanceof SingularIndices) {
				if(((SingularIndices)obj).getType() == BlockType.R)
					R = (SingularIndices)obj;
				else
					L = (SingularIndices)obj;
			} else if(obj instanceof RegularIndices) {
				J.add((RegularIndices)obj);
			} else if(obj instanceof InfiniteIndices) {
				N = (InfiniteIndices)obj;
			}
		}
		
		// add defaults if the corresponding indices are missing
		if(R == null)  R = new SingularIndices(BlockType.R);
		if(L == null)  L = new SingularIndices(BlockType.L);
		if(N == null)  N = new InfiniteIndices();
		
		this.R = R;
		this.L = L;
		this.N = N;
	}
	
	/**
	 * Constructor with order-element indices I and J-lists.
	 * @param R the singular indices
	 * @param J the list of all other RegularIndices
	 */
	public StateSpaceStructure(SingularIndices R, 
			RegularIndicesList J) {
		if(R == null) {
			throw new IllegalArgumentException("Singular indices cannot be null.");
		}
		
		this.R = R;
		this.L = new SingularIndices(BlockType.L, null);
		this.J = J;
		this.N = new InfiniteIndices();
	}
	
	/**
	 * Constructor with order-element indices I, L and J-lists.
	 * @param R right innermost order indices
	 * @param L left innermost order indices
	 * @param J the list of all other RegularIndices
	 */
	public StateSpaceStructure(SingularIndices R, SingularIndices L,
								RegularIndicesList J) {
		this(R, L, J, new InfiniteIndices());
	}
	
	/**
	 * Constructor with order-element indices, J-lists, N and types used for the order-elements.
	 * @param R right innermost order indices
	 * @param L left innermost order indices 
	 * @param J the list of all other RegularIndices
	 * @param N infinite regular indices
	 */
	public StateSpaceStructure(SingularIndices R, SingularIndices L, 
								RegularIndicesList J, InfiniteIndices N) {
		if(L == null ||  R == null || J == null || N == null) {
			throw new IllegalArgumentException("The indices cannot be null.");
		}
		
		this.R = R;
		this.L = L;
		this.J = J;
		this.N = N;
	}
	
	@Override
	public StructurePair<StateSpaceStructure> differ(Strata strata,
			Structure<StateSpaceStructure> o) {
		Pair diffR = 
				R.differ(strata, ((StateSpaceStructure)o).R);
		Pair diffJ = J.differ(strata, ((StateSpaceStructure)o).J);
		// The branch follows whether this object's L exists. o is cast without a check, so any
		// other Structure type fails with ClassCastException.
		if(L.exists()) {
			Pair diffL = L.differ(strata, ((StateSpaceStructure)o).L);
			Pair diffN = N.differ(strata, ((StateSpaceStructure)o).N);
			return new StructurePair<>(new StateSpaceStructure((SingularIndices)diffR.first, 
											(SingularIndices)diffL.first, (RegularIndicesList)diffJ.first, (InfiniteIndices)diffN.first),
										new StateSpaceStructure((SingularIndices)diffR.second, 
												(SingularIndices)diffL.second, (RegularIndicesList)diffJ.second, (InfiniteIndices)diffN.second));
		} else {
			return new StructurePair<>(
					new StateSpaceStructure((SingularIndices)diffR.first, (RegularIndicesList)diffJ.first),
					new StateSpaceStructure((SingularIndices)diffR.second, (RegularIndicesList)diffJ.second));
		}
	}

	@Override
	public int compareTo(Structure<?> o) throws StructureCastException {
		if(o instanceof StateSpaceStructure) {
			int comp;
			// R decides first, then L, then N, and J last; the first nonzero result is returned.
			if((comp = R.compareTo(((StateSpaceStructure)o).R)) == 0 &&
				(comp = L.compareTo(((StateSpaceStructure)o).L)) == 0 &&
				(comp = N.compareTo(((StateSpaceStructure)o).N)) == 0)
				comp = J.compareTo(((StateSpaceStructure)o).J);
			return comp;
		} else
			throw new StructureCastException("Structure objects are not of the same type.");
	}
	
	/**
	 * @return the list of regular indices.
	 */
	public RegularIndicesList getRegularIndices() {
		return J;
	}
	
	@Override
	public BlockIndices<?> getIndices(BlockType type) {
		switch(type) {
			// The R field may hold singular indices of type L, since the two-argument constructor
			// accepts any type. The lookup therefore goes by type rather than by field. J and any
			// other type give null.
			case R : return (R.getType() == BlockType.R) ? R : L;
			case L : return (R.getType() == BlockType.L) ? R : L;
			case N : return N;
			default : return null;
		}
	}
	
	public BlockType getType() {
		// The block type of the whole structure is that of R.
		return R.getType();
	}
	
	@Override
	public BlockParameters getBlockParameters() {
		if(L.exists()) {
			return new BlockParameters(new BlockType[]{
					BlockType.R, BlockType.L, BlockType.J, BlockType.N});
		}
		else
			return new BlockParameters(new BlockType[]{R.getType(), BlockType.J});
	}

	/**
	 * Returns the co-dimension when restricted to the orbit or stratum given by strata. If baseline,
	 * strata is the value of the baseline order element.
	 */
	@Override
	public int cod(Strata strata, SizeParameters dim) {
		// Without L, each regular size unit couples with every row of R. For example, a regular
		// part of size 3 with 2 rows in R adds 6.
		if(!L.exists())
			return J.codJordan(strata) + R.codSingular() + J.sizeOfRegularPart()*R.getRows();
		else {
			int nR = R.getRows();
			int nL = L.getRows();
			int nN = N.getRows();
			
			// codimensions
			int codFun = J.codJordan(strata) + N.codJordan();		// function
			int codEq = R.codSingular() + L.codSingular();				// defining equation
			int codEI = R.codSingularInteraction(L);					// equation interaction
			
			// Example: nR=2, nL=1, nN=1, regular size 3 and N block size 1 give
			// codF=(2+1)*(3+1)=12 and codRegInt=(1+1)*(2+1)=6, a net addition of 6.
			int codF = (nR + nL)*(J.sizeOfRegularPart() + N.totalBlockSize());	// as fibre
			int codRegInt = (nL + nN)*(nR + nN);						// regular interaction
			
			return codFun + codEq + codEI + codF - codRegInt;
		}
	}

	@Override
	public StateSpaceStructure parseXMLNode(Element elm, SGXGraphReader reader) throws SGXException {
		J.clear();
		// R and J are required, so a missing tag for either of them propagates.
		R.parseXMLNode(reader.getElement(elm, R.getXMLNodeName()), reader);
		J.parseXMLNode(reader.getElement(elm, J.getXMLNodeName()), reader);
		// L and N are optional. A missing tag for either clears both, so the structure takes the
		// form without L; any other error is rethrown.
		try {
		L.parseXMLNode(reader.getElement(elm, L.getXMLNodeName()), reader);
		N.parseXMLNode(reader.getElement(elm, N.getXMLNodeName()), reader);
		} catch(SGXException e) {
			if(e.getMessage().startsWith("Missing tag")) {
				L.clear();
				N.clear();
			} else throw e;
		}
		return this;
	}

	@Override
	public Element toXMLNode(SGXGraphWriter writer) {
		Element node = writer.createElement(this);
		
		node.appendChild(R.toXMLNode(writer));
		// L and N are written only when L exists, matching parseXMLNode, which clears them when
		// their tags are absent.
		if(L.exists()) {
			node.appendChild(L.toXMLNode(writer));
			node.appendChild(N.toXMLNode(writer));
		}
		node.appendChild(J.toXMLNode(writer));
		return node;
	}
	
	public Object[] weyrBlocks() {
		// Layout is R at 0, L at 1, each regular entry from 2 onward, and N last. L and N are
		// always included, even when L does not exist. With three regular entries the array has 6
		// slots and N lands at index 5.
		Object[] weyr = new Object[3 + J.size()];
		weyr[0] = R.getWeyrBlocks();
		weyr[1] = L.getWeyrBlocks();
		// Starts at 1 because every store pre-increments, so the first regular entry goes to index
		// 2.
		int i = 1;
		for(RegularIndices j : J)
			weyr[++i] = j.getWeyrBlocks();
		weyr[++i] = N.getWeyrBlocks();
		return weyr;
	}

	@Override
	public MatrixSize size() {
		MatrixSize size = new MatrixSize();
		if(L.exists()) {
			size.add(R.getSize());
			size.add(L.getSize());
			size.add(J.getSize());
			size.add(N.getSize());
		} else {
			size.add(R.getSize());
			size.add(J.getSize());
		}
		return size;
	}
	
	@Override
	public int hashCode() {
		if(!L.exists())
			return R.hashCode() ^ J.hashCode();
		return R.hashCode() ^ L.hashCode() ^ J.hashCode() ^ N.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		// Without L in this object, the other object must also lack L, and only R and J take part
		// in the comparison; N of both objects is ignored.
		if(L.exists()) {
			if(o instanceof StateSpaceStructure && 
					R.equals(((StateSpaceStructure)o).R) && 
					L.equals(((StateSpaceStructure)o).L) && 
					J.equals(((StateSpaceStructure)o).J) && 
					N.equals(((StateSpaceStructure)o).N)) {
				return true;
			} else
				return false;
		} else {
			if(o instanceof StateSpaceStructure && 
					!((StateSpaceStructure)o).L.exists() && 
					R.equals(((StateSpaceStructure)o).R) && 
					J.equals(((StateSpaceStructure)o).J)) {
				return true;
			} else
				return false;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public Text toMathString(Charset charset, Notation notation, ParamNotation paramNotation) {
		// convert all indices to math text
		Text no = R.toMathString(charset, notation);
		Text ln = L.toMathString(charset, notation);
		Text jn = J.toMathString(charset, notation, paramNotation);
		Text cn = N.toMathString(charset, notation);
		
		// create a concatenated text and append all indices
		Text col = new Text(no.words() + ln.words() + jn.words() + cn.words());
		// Parts are joined with a direct-sum separator only in canonical notation.
		if(notation == Notation.CANONICAL)
			col.setWordSeparator(Text.Separator.OPLUS);
		col.append(no);
		col.append(ln);
		col.append(jn);
		col.append(cn);
		
		// return a trimmed version
		return col.trim();
	}
}
