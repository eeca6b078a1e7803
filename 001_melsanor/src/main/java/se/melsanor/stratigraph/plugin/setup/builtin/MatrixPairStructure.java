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
import se.melsanor.stratigraph.core.structure.MatrixSize;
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
 * The structure of a matrix pair: the singular indices of one kind (R for an
 * (A,B) pair, L for an (A,C) pair) and the regular Jordan blocks of its pencil.
 */
public final class MatrixPairStructure extends Structure<MatrixPairStructure> {

	/**
	 * The singular indices, of type R for (A,B) and of type L for (A,C).
	 */
	public final SingularIndices S;

	/**
	 * The regular Jordan blocks.
	 */
	public final RegularIndicesList J;

	/**
	 * Constructor with the singular indices and the Jordan blocks.
	 * @param S the singular indices
	 * @param J the regular Jordan blocks
	 */
	public MatrixPairStructure(SingularIndices S, RegularIndicesList J) {
		// Both parts are required. An empty part must be passed as an empty object.
		if(S == null || J == null)
			throw new IllegalArgumentException("The indices cannot be null.");
		this.S = S;
		this.J = J;
	}

	/**
	 * The codimension of the pencil with these blocks: the Jordan and singular
	 * terms and the regular size coupled to the rows of S.
	 */
	@Override
	public int cod(Strata strata, SizeParameters size) {
		return J.codJordan(strata) + S.codSingular() + J.sizeOfRegularPart() * S.getRows();
	}

	@Override
	public int compareTo(Structure<?> obj) throws StructureCastException {
		if(!(obj instanceof MatrixPairStructure))
			throw new StructureCastException("Structure objects are not of the same type.");
		// S decides first, then J.
		int c = S.compareTo(((MatrixPairStructure) obj).S);
		if(c == 0)
			c = J.compareTo(((MatrixPairStructure) obj).J);
		return c;
	}

	@Override
	public StructurePair<MatrixPairStructure> differ(Strata strata, Structure<MatrixPairStructure> obj) {
		Pair<SingularIndices> s = S.differ(strata, ((MatrixPairStructure) obj).S);
		Pair<RegularIndicesList> j = J.differ(strata, ((MatrixPairStructure) obj).J);
		return new StructurePair<MatrixPairStructure>(
				new MatrixPairStructure(s.first, j.first),
				new MatrixPairStructure(s.second, j.second));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MatrixPairStructure &&
				S.equals(((MatrixPairStructure) obj).S) &&
				J.equals(((MatrixPairStructure) obj).J);
	}

	@Override
	public BlockParameters getBlockParameters() {
		return new BlockParameters(S.getType(), BlockType.J);
	}

	/**
	 * Returns S for its own block type, null for any other; the Jordan blocks
	 * come from {@link #getRegularIndices()}.
	 */
	@Override
	public BlockIndices<?> getIndices(BlockType type) {
		return type == S.getType() ? S : null;
	}

	@Override
	public RegularIndicesList getRegularIndices() {
		return J;
	}

	@Override
	public MatrixSize size() {
		MatrixSize tot = new MatrixSize();
		tot.add(S.getSize());
		tot.add(J.getSize());
		return tot;
	}

	@Override
	public int hashCode() {
		return S.hashCode() ^ J.hashCode();
	}

	/**
	 * Parses into the existing parts in place, as {@link PencilStructure} does.
	 */
	@Override
	public MatrixPairStructure parseXMLNode(Element element, SGXGraphReader reader)
		throws SGXException {
		J.clear();
		S.parseXMLNode(reader.getElement(element, S.getXMLNodeName()), reader);
		J.parseXMLNode(reader.getElement(element, J.getXMLNodeName()), reader);
		return this;
	}

	@Override
	public Text toMathString(Charset charset, Notation notation, ParamNotation param) {
		Text St = S.toMathString(charset, notation);
		Text Jt = J.toMathString(charset, notation, param);
		Text canonical = new Text(St.words() + Jt.words());
		// The OPLUS separator is used only in canonical notation.
		if(notation == Notation.CANONICAL)
			canonical.setWordSeparator(Text.Separator.OPLUS);
		canonical.append(St);
		canonical.append(Jt);
		return canonical.trim();
	}

	@Override
	public Element toXMLNode(SGXGraphWriter writer) {
		Element graph = writer.createElement(this);
		graph.appendChild(S.toXMLNode(writer));
		graph.appendChild(J.toXMLNode(writer));
		return graph;
	}
}
