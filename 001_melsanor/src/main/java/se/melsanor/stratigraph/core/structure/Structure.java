package se.melsanor.stratigraph.core.structure;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.util.ASCIICharset;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Eigenvalue;
import se.melsanor.stratigraph.core.util.Text;

/**
 * Represents the common structural invariants of a system of differential
 * equations.
 */
public abstract class Structure<T extends Structure<T>> implements
		Comparable<Structure<?>>, SGXGraphNode<Structure<T>> {

	/**
	 * Codimension of the orbit or bundle within the given <tt>size</tt> of the
	 * accompanying pencil.
	 * 
	 * @param strata
	 *            Type of the analyzed strata
	 * @param size
	 *            Minimal pencil size <tt>|m1 - m2|</tt> and <tt>|n1 - n2|</tt>,
	 *            where <tt>(m1, n1)</tt> is the size of the accompanying pencil
	 *            of the layer
	 * @return Ambient codimension
	 */
	public abstract int cod(Strata strata, SizeParameters size);

	/**
	 * Compares this structure with another structure.
	 * 
	 * @param o
	 *            Other invariant
	 * @return Negative, zero or positive depending on the order of the
	 *         structures
	 * @throws StructureCastException
	 *             Ill-defined cast
	 */
	@Override
	public abstract int compareTo(Structure<?> o) throws StructureCastException;

	/**
	 * Compares the structural difference between this bundle and the given
	 * strata.
	 * 
	 * @param strata
	 *            Flag deciding whether the strata is an orbit or a bundle
	 * @param struct
	 *            Strata structure
	 * @return Structural difference
	 */
	public abstract StructurePair<T> differ(Strata strata, Structure<T> struct);

	@Override
	public abstract boolean equals(Object o);

	/**
	 * Retrieves the parameters of the block in the normal form.
	 * 
	 * @return parameters of the block
	 */
	public abstract BlockParameters getBlockParameters();

	/**
	 * Retrieves the block structure for the given index
	 * 
	 * @param type
	 *            Type of block
	 * @return indices of the desired block type
	 */
	public abstract BlockIndices<?> getIndices(BlockType type);

	/**
	 * Lists all the regular indices.
	 * 
	 * @return Duplicate-free and sorted regular indices
	 */
	public abstract RegularIndicesList getRegularIndices();

	/**
	 * Lists the minimal size of the accompanying pencil.
	 * 
	 * @return Pencil size
	 */
	public abstract MatrixSize size();

	/**
	 * Lists the pencil size for the given size parameters.
	 * 
	 * @param size
	 *            Size parameters
	 * @return {@link #size()} by default
	 */
	public MatrixSize size(SizeParameters size) {
		// Subclasses whose pencil size depends on the parameters override this. The default
		// ignores them.
		return size();
	}

	@Override
	public String getXMLNodeName() {
		return "structure";
	}

	/**
	 * Checks whether pencil is the zero pencil.
	 * 
	 * @return True if zero pencil, otherwise false
	 */
	public final boolean isEmpty() {
		// Empty only when both dimensions are zero. A pencil with one zero dimension is not empty.
		final MatrixSize size = size();
		if (size.getm() == 0 && size.getn() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Whether the structure is polynomial.
	 * 
	 * @return false
	 */
	public boolean isPolynomial() {
		return false;
	}

	/**
	 * Represents the structure information as a string using the given
	 * notation and \mu symbol.
	 * 
	 * @param screen
	 *            Context to use, e.g. UTF8 for math symbols
	 * @return Math structure information
	 * 
	 * @see #toMathString(Charset, Notation, ParamNotation)
	 */
	public final Text toMathString(Charset screen, Notation notation) {
		return toMathString(screen, notation, ParamNotation.MU);
	}

	/**
	 * Represents the structure information.
	 * 
	 * @param screen
	 *            Context to use, e.g. UTF8 for math symbols
	 * @param lastStrataParam
	 *            Notation to use for the last stratas of the structure
	 * @return Math structure information
	 */
	public abstract Text toMathString(Charset screen, Notation n,
			ParamNotation lastStrataParam);

	/**
	 * Lists the eigenvalues of all the layers.
	 * 
	 * <p>
	 * Known eigenvalues are listed as \lambda<sub>1</sub>= value, the unknown
	 * ones as \lambda<sub>1</sub> = \lambda<sub>2</sub> = &hellip; = NaN
	 * </p>
	 * 
	 * @param notation
	 *            Greek symbols are used for {@link ParamNotation#GREEK};
	 *            known eigenvalues are omitted for
	 *            {@link ParamNotation#EIGENVALUE} and
	 *            {@link ParamNotation#PARAMETER}
	 * @return List of eigenvalues
	 */
	public final Text toEigenvalueString(ParamNotation notation) {

		final RegularIndicesList rList = getRegularIndices();
		if (rList.isEmpty()) {
			return new Text();
		}

		final boolean isGreek = notation == ParamNotation.GREEK;
		final boolean isWriteParameter = notation == ParamNotation.EIGENVALUE
				|| notation == ParamNotation.PARAMETER;

		/*
		 * Determine suitable size of text and how many parameters are not
		 * given a value.
		 */
		int totalValue = 0;
		// Unknown means a null or NaN eigenvalue. These are later chained into a single "= NaN"
		// line, while known ones each get their own line.
		for (RegularIndices r : rList) {
			if (r.getEigenvalue() == null || r.getEigenvalue().isNaN()) {
				++totalValue;
			}
		}

		/*
		 * Text containers: known eigenvalues or the one to be treated symbol
		 * wise
		 */
		Text eigenvalues, parameter;
		// In symbolic mode, known values are never printed, so when nothing is unknown the result
		// is empty.
		if (isWriteParameter) {
			// Return parameters if symbolwise
			if (totalValue == 0) {
				return new Text();
			} else {
				// xxx = NaN
				// 2x words
				eigenvalues = new Text(2 * totalValue);
				// But nothing for parameter
				parameter = new Text();
			}
		} else {
			// 2x words
			eigenvalues = new Text(2 * totalValue);
			// xxx = val
			// 2x (rsize - total) words
			parameter = new Text(2 * (rList.size() - totalValue));
		}

		// Symbols come from the global screen preferences, not from a parameter, so the output
		// depends on the current painter.
		final Charset screen = PreferenceManager.getScreenPainter().getCharset();

		int index = 0;
		for (RegularIndices r : rList) {

			Eigenvalue e = r.getEigenvalue();
			// Infinite eigenvalues are skipped before numbering, so they do not consume an index.
			if (e != null && e.isInfinite()) { continue; }

			// An explicit index resets the counter, and later unnumbered entries continue from it.
			// For example, indices 0, 3, 0 are numbered 1, 3, 4.
			if (r.getIndex() > 0)
				index = r.getIndex(); // Use local index if set
			else
				++index;

			if (e == null || e.isNaN()) {
				/*
				 * Unknown eigenvalue, chained with = and later set to NaN.
				 */
				if (eigenvalues.words() > 0)
					eigenvalues.addWord(new char[] { '=' });
				eigenvalues.addWord(RegularIndices.createEigenvalueString(
						screen, isGreek, index));
			} else {
				if (!isWriteParameter) {
					// Print known parameters
					parameter.addWord(RegularIndices.createEigenvalueString(
							screen, isGreek, index)
							+ "= " + e.toString());
					parameter.addLineBreak();
				}
			}
		}

		final Text list = new Text(eigenvalues.words() + parameter.words() + 2);
		list.setSpaceAsWordSeparator(false);

		list.append(parameter);
		// Unknowns are never infinite, so a positive count means at least one word was chained
		// above.
		if (totalValue > 0) {
			list.append(eigenvalues.trim());
			list.addWord("= " + new String(screen.NAN));
			list.addLineBreak();
		}

		return list;
	}

	/**
	 * Calls {@link #toMathString(Charset, Notation)} using ASCII style.
	 * 
	 * @see #toMathString(Charset, Notation)
	 */
	@Override
	public final String toString() {
		return this.toMathString(ASCIICharset.charset, Notation.WEYR,
				ParamNotation.MU).toString();
	}

	/**
	 * Calls {@link #toMathString(Charset, Notation)} using Weyr notation.
	 * 
	 * @see #toMathString(Charset, Notation)
	 */
	public final String toString(Charset screen) {
		return this.toMathString(screen, Notation.WEYR, ParamNotation.MU)
				.toString();
	}

	/**
	 * Calls {@link #toMathString(Charset, Notation)}.
	 * 
	 * @see #toMathString(Charset, Notation)
	 */
	public final String toString(Charset screen, Notation n) {
		return this.toMathString(screen, n, ParamNotation.MU).toString();
	}
}
