package se.melsanor.stratigraph.core.structure;

/**
 * The size m x n of a matrix or of a matrix pencil.
 */
public class MatrixSize implements java.io.Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * The number of rows.
	 */
	protected int m;

	/**
	 * The number of columns.
	 */
	protected int n;

	/**
	 * Creates the size 0 x 0.
	 */
	public MatrixSize() {
		this(0, 0);
	}

	/**
	 * @param m
	 *            number of rows
	 * @param n
	 *            number of columns
	 */
	public MatrixSize(int m, int n) {
		this.m = m;
		this.n = n;
	}

	/**
	 * Adds the size s to this size, as for a direct sum of blocks.
	 * 
	 * @param s
	 *            the size to add
	 */
	public void add(MatrixSize s) {
		m += s.m;
		n += s.n;
	}

	@Override
	public Object clone() {
		return new MatrixSize(m, n);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MatrixSize && ((MatrixSize) o).m == m && ((MatrixSize) o).n == n;
	}

	/**
	 * @return the size for display, for example "3 x 4"
	 */
	public String formatedString() {
		return m + " x " + n;
	}

	/**
	 * @return The number of rows
	 */
	public int getm() {
		return m;
	}

	/**
	 * @return The number of columns
	 */
	public int getn() {
		return n;
	}

	@Override
	public int hashCode() {
		return 31 * m + n;
	}

	@Override
	public String toString() {
		return "numeric.MatrixSize[m=" + m + ",n=" + n + "]";
	}
}
