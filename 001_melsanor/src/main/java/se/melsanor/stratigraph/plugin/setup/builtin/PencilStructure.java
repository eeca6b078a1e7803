/*
 * Holds one pencil as four block sets: singular indices R and L, a list J of regular index blocks
 * and infinite indices N. The constructors fill any block that is not given with an empty one.
 * compareTo, equals and hashCode each look at all four blocks, so the expanders in PencilSetup can
 * collect candidate structures in a TreeSet without duplicates. Size, codimension, XML and text
 * output are all built by combining the matching results of the four blocks.
 */
package se.melsanor.stratigraph.plugin.setup.builtin;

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

public final class PencilStructure extends Structure<PencilStructure> {

	public final SingularIndices L;
	public final SingularIndices R;
	public final InfiniteIndices N;
	public final RegularIndicesList J;
	
	public PencilStructure() {
		this(new SingularIndices(BlockType.R), new SingularIndices(BlockType.L),
			new RegularIndicesList(), new InfiniteIndices());
	}
	
	/**
	 * Sorts each element by its runtime type: a SingularIndices goes to R if its type is R and to
	 * L otherwise, and each RegularIndices is appended to J in array order. Any other element is
	 * ignored, and a later R, L or N replaces an earlier one. The locals shadow the final fields
	 * so that each field is assigned exactly once, after the loop.
	 */
	public PencilStructure(Object[] blocks) {
		if(blocks.length == 0) {
			R = new SingularIndices(BlockType.R);
			L = new SingularIndices(BlockType.L);
			J = new RegularIndicesList();
			N = new InfiniteIndices();
		} else {
			SingularIndices R = null, L = null;
			InfiniteIndices N = null;
			J = new RegularIndicesList();
			for(Object block : blocks) {
				if(block instanceof SingularIndices) {
					if(((SingularIndices) block).getType() == BlockType.R)
						R = (SingularIndices) block;
					else
						L = (SingularIndices) block;
				}
				else if(block instanceof RegularIndices)
					J.add((RegularIndices) block);
				else if(block instanceof InfiniteIndices)
					N = (InfiniteIndices) block;
			}
			// Blocks not found in the array fall back to empty ones, so no field is ever null.
			this.R = R == null ? new SingularIndices(BlockType.R) : R;
			this.L = L == null ? new SingularIndices(BlockType.L) : L;
			this.N = N == null ? new InfiniteIndices() : N;
		}
	}
	
	public PencilStructure(SingularIndices R, SingularIndices L, RegularIndicesList J) {
		this(R, L, J, new InfiniteIndices());
	}
	
	/**
	 * Stores the given references as they are; every other constructor ends up here or assigns
	 * non-null blocks itself.
	 */
	public PencilStructure(SingularIndices R, SingularIndices L,
			RegularIndicesList J, InfiniteIndices N) {
		if(L == null || R == null || J == null || N == null)
			throw new IllegalArgumentException("The indices cannot be null.");
		this.R = R;
		this.L = L;
		this.J = J;
		this.N = N;
	}
	
	public void add(BlockIndices<?> blocks) {
		if(blocks instanceof SingularIndices) {
			BlockType t = ((SingularIndices) blocks).getType();
			if(t == BlockType.R)
				;
		}
		
	}
	
	/**
	 * Adds the codimension parts of J and N, the singular terms of R and L, and their interaction
	 * term. It then adds the size of J's regular part plus N's total block size, multiplied by the
	 * rows of R plus the rows of L.
	 */
	@Override
	public int cod(Strata strata, SizeParameters size) {
		return J.codJordan(strata) + N.codJordan() +
				R.codSingular() + L.codSingular() +
				R.codSingularInteraction(L) +
				(J.sizeOfRegularPart() + N.totalBlockSize()) *
				(R.getRows() + L.getRows());
	}

	/**
	 * Orders lexicographically by R, then L, then N, then J, and the first nonzero comparison
	 * decides. A TreeSet treats structures that compare as 0 as one entry.
	 */
	@Override
	public int compareTo(Structure<?> obj) throws StructureCastException {
		if(!(obj instanceof PencilStructure))
			throw new StructureCastException("Structure objects are not of the same type.");
		int c;
		if((c = R.compareTo(((PencilStructure) obj).R)) == 0)
			if((c = L.compareTo(((PencilStructure) obj).L)) == 0)
				if((c = N.compareTo(((PencilStructure) obj).N)) == 0)
					c = J.compareTo(((PencilStructure) obj).J);
		return c;
	}

	/**
	 * obj is cast directly, so it must be a PencilStructure. The first parts of the four block
	 * pairs form the first result and the second parts form the second.
	 */
	@Override
	public StructurePair<PencilStructure> differ(Strata strata, Structure<PencilStructure> obj) {
		Pair<SingularIndices> r = R.differ(strata, ((PencilStructure) obj).R);
		Pair<SingularIndices> l = L.differ(strata, ((PencilStructure) obj).L);
		Pair<RegularIndicesList> j = J.differ(strata, ((PencilStructure) obj).J);
		Pair<InfiniteIndices> n = N.differ(strata, ((PencilStructure) obj).N);
		return new StructurePair<PencilStructure>(
				new PencilStructure(r.first, l.first, j.first, n.first),
				new PencilStructure(r.second, l.second, j.second, n.second));
	}
	
	public boolean equals(Object obj) {
		return obj instanceof PencilStructure &&
				R.equals(((PencilStructure) obj).R) &&
				L.equals(((PencilStructure) obj).L) &&
				J.equals(((PencilStructure) obj).J) &&
				N.equals(((PencilStructure) obj).N);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public BlockParameters getBlockParameters() {
		return new BlockParameters(
				BlockType.R, BlockType.L,
				BlockType.J, BlockType.N);
	}
	
	/**
	 * Only R, L and N are returned here; the J list is reached through getRegularIndices, and any
	 * other type gives null.
	 */
	@Override
	public BlockIndices<?> getIndices(BlockType type) {
		switch(type) {
		case R:
			return R;
		case L:
			return L;
		case N:
			return N;
		default:
			return null;
		}
	}

	@Override
	public RegularIndicesList getRegularIndices() {
		return J;
	}

	/**
	 * Sums the sizes of the four blocks. The expander's createStructure sets the m and n
	 * parameters from the same four sums.
	 */
	@Override
	public MatrixSize size() {
		MatrixSize tot = new MatrixSize();
		tot.add(R.getSize());
		tot.add(L.getSize());
		tot.add(J.getSize());
		tot.add(N.getSize());
		return tot;
	}
	
	/**
	 * XORs the hashes of the same four blocks that equals compares, so equal structures get equal
	 * hashes.
	 */
	public int hashCode() {
		return R.hashCode() ^ L.hashCode() ^ J.hashCode() ^ N.hashCode();
	}

	@Override
	public PencilStructure parseXMLNode(Element element, SGXGraphReader reader)
		throws SGXException {
		// J is cleared before parsing so that regular blocks read from XML are not added after the
		// blocks already held; R, L and N are parsed into their existing objects.
		J.clear();
		R.parseXMLNode(reader.getElement(element, R.getXMLNodeName()), reader);
		L.parseXMLNode(reader.getElement(element, L.getXMLNodeName()), reader);
		J.parseXMLNode(reader.getElement(element, J.getXMLNodeName()), reader);
		N.parseXMLNode(reader.getElement(element, N.getXMLNodeName()), reader);
		return this;
	}

	@Override
	public Text toMathString(Charset charset, Notation notation, ParamNotation param) {
		Text Rt = R.toMathString(charset, notation);
		Text Lt = L.toMathString(charset, notation);
		Text Jt = J.toMathString(charset, notation, param);
		Text Nt = N.toMathString(charset, notation);
		Text canonical = new Text(Rt.words() + Lt.words() + Jt.words() + Nt.words());
		// The OPLUS separator is used only for CANONICAL notation. The Text is sized by the total
		// word count, and the parts are appended in the order R, L, J, N.
		if(notation == Notation.CANONICAL)
			canonical.setWordSeparator(Text.Separator.OPLUS);
		canonical.append(Rt);
		canonical.append(Lt);
		canonical.append(Jt);
		canonical.append(Nt);
		return canonical.trim();
	}

	@Override
	public Element toXMLNode(SGXGraphWriter writer) {
		// Writes the child elements in the order R, L, J, N; parseXMLNode finds each child by its
		// node name.
		Element graph = writer.createElement(this);
		graph.appendChild(R.toXMLNode(writer));
		graph.appendChild(L.toXMLNode(writer));
		graph.appendChild(J.toXMLNode(writer));
		graph.appendChild(N.toXMLNode(writer));
		return graph;
	}
	
	public Object[] weyrBlocks() {
		// The layout is R at index 0, L at 1, one slot per regular block, then N last. For
		// example, with two regular blocks the array has length 5 and N sits at index 4.
		Object[] blocks = new Object[3 + J.size()];
		blocks[0] = R.getWeyrBlocks();
		blocks[1] = L.getWeyrBlocks();
		int c = 2;
		for(RegularIndices J : this.J)
			blocks[c++] = J.getWeyrBlocks();
		blocks[c] = N.getWeyrBlocks();
		return blocks;
	}
	
}
