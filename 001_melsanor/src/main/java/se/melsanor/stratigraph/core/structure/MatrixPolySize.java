package se.melsanor.stratigraph.core.structure;

/**
 * The size m x n and the degree d of a matrix polynomial.
 */
public class MatrixPolySize extends MatrixSize {
	private static final long serialVersionUID = 1L;
	private int d;

	/**
	 * @param m
	 *            number of rows
	 * @param n
	 *            number of columns
	 * @param d
	 *            degree of the polynomial
	 */
	public MatrixPolySize(int m, int n, int d) {
		super(m, n);
		this.d = d;
	}

	@Override
	public Object clone() {
		return new MatrixPolySize(m, n, d);
	}

	@Override
	public String formatedString() {
		return super.formatedString() + ", degree " + d;
	}

	/**
	 * @return The degree of the polynomial
	 */
	public int getd() {
		return d;
	}

	@Override
	public String toString() {
		return "numeric.MatrixPolySize[m=" + m + ",n=" + n + ",d=" + d + "]";
	}
}
