package se.melsanor.stratigraph.core.structure;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.util.ASCIICharset;
import se.melsanor.stratigraph.core.util.Text;

/**
 * The codimension terms of the singular and infinite blocks, and the label of
 * several singular blocks.
 */
public class SingularIndicesTest {

	@Test
	public void interactionOfPolynomialIndices() {
		// The zero 2x3 polynomial of degree 2 (three right and two left indices 0) has the
		// codimension 2*3*3 of all its coefficients.
		SingularIndices R = new SingularIndices(BlockType.R, 3), L = new SingularIndices(BlockType.L, 2);
		assertEquals(12, R.codSingularInteraction(L));
		assertEquals(18, R.codSingularInteraction(L, 1));
		// A 2x2 quadratic u(s) w(s)^T with degree one u and w (right and left index 1) lies in
		// an orbit of dimension 4 + 4 - 1 in a space of dimension 12, so the term is 5.
		R = new SingularIndices(BlockType.R, 1, 1);
		L = new SingularIndices(BlockType.L, 1, 1);
		assertEquals(4, R.codSingularInteraction(L));
		assertEquals(5, R.codSingularInteraction(L, 1));
	}

	@Test
	public void infiniteJordanBlocks() {
		// N2 + N1 (Weyr table 2 1): size 3 and codimension 1*2 + 3*1.
		InfiniteIndices N = new InfiniteIndices(2, 1);
		assertEquals(3, N.totalBlockSize());
		assertEquals(5, N.codJordan());
		assertEquals(new MatrixSize(3, 3), N.getSize());
	}

	@Test
	public void canonicalLabelOfTwoBlockSizes() {
		// L1 + 2L0 (Weyr table 3 1): one word per size, joined once by the label's separator.
		Text text = new SingularIndices(BlockType.R, 3, 1).toMathString(ASCIICharset.charset, Notation.CANONICAL, null);
		text.setWordSeparator(Text.Separator.OPLUS);
		assertEquals("L_1" + Text.Separator.OPLUS + "2L_0", text.toString());
	}
}
