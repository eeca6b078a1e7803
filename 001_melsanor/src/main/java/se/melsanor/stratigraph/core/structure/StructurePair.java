/*
 * Pairs two structures of the same kind, first and second, and orders them lexicographically,
 * first by the first structure and then by the second. Rendering draws each side with the same
 * charset and notation and joins them as first, arrow, line break, second. The toString forms use
 * the Greek parameter notation.
 */
package se.melsanor.stratigraph.core.structure;

import org.w3c.dom.Node;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.util.ASCIICharset;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Pair;
import se.melsanor.stratigraph.core.util.Text;

/**
 * Represents the invariants of the place of a system in pencil space and its
 * diverging structural representation.
 *
 */
public final class StructurePair<T extends Structure<T>> extends Pair<T>
		implements Comparable<StructurePair<?>> {

	private static final long serialVersionUID = 3832620668876238904L;

	public StructurePair(T a, T b) {
		super(a, b);
	}

	@Override
	public int compareTo(StructurePair<?> o) {
		// Structure.compareTo declares StructureCastException for ill-defined casts; it is not
		// caught here, so it reaches the caller.
		final int diff = this.first.compareTo(o.first);
		if (diff == 0)
			return this.second.compareTo(o.second);
		return diff;
	}

	@Override
	public int hashCode() {
		// XOR makes swapped pairs hash alike, and a pair whose two sides hash equally hashes to 0.
		return first.hashCode() ^ second.hashCode();
	}

	public StructurePair<T> parseXMLNode(Node node) {
		return null;
	}

	public Text toMathString(Charset screen, Notation notation) {
		return toMathString(screen, notation, ParamNotation.MU);
	}

	public Text toMathString(Charset screen, Notation notation,
			ParamNotation last) {
		
		final Text s1 = this.first.toMathString(screen, notation, last);
		final Text s2 = this.second.toMathString(screen, notation, last);
		
		// Capacity covers the words of both texts plus the arrow and the line break.
		final Text pair = new Text(s1.words() + s2.words() + 2);
		// The joined text keeps the first side's word separator setting.
		pair.setSpaceAsWordSeparator(s1.isSpaceWordSeparator());
		pair.append(s1);
		pair.addWord(screen.ARROW);
		pair.addLineBreak();
		pair.append(s2);
		
		return pair;
	}

	@Override
	public String toString() {
		return toMathString(ASCIICharset.charset, Notation.WEYR,
				ParamNotation.GREEK).toString();
	}

	public String toString(Charset screen) {
		return toMathString(screen, Notation.WEYR, ParamNotation.GREEK)
				.toString();
	}

	public String toString(Charset screen, Notation notation) {
		return toMathString(screen, notation, ParamNotation.GREEK).toString();
	}

}
