package se.melsanor.stratigraph.core.structure;

public class SystemPencilSize extends MatrixSize {
	private static final long serialVersionUID = 1L;
	private int ssm;
	private int ssn;
	private int ssp;

	/**
	 * Creates a new pencil_size
	 */
	public SystemPencilSize() {
		this(0, 0, 0);
	}

	/**
	 * @param ssn
	 *            number of rows of EA-.pencil
	 * @param ssm
	 *            number of columns of B
	 * @param ssp
	 *            number of rows of D
	 */
	public SystemPencilSize(int ssn, int ssm, int ssp) {
		// The system pencil has states+outputs rows and states+inputs columns. For example, 3
		// states, 2 inputs and 1 output give a 4x5 pencil.
		super(ssn + ssp, ssn + ssm);
		// An all-zero size is allowed as the empty pencil. Otherwise there must be states and at
		// least one input or output. These checks only run with assertions enabled.
		if (ssn > 0 || ssm > 0 || ssp > 0) {
			assert ssn > 0;
			assert ssm > 0 || ssp > 0;
		}
		this.ssn = ssn;
		this.ssm = ssm;
		this.ssp = ssp;
	}

	@Override
	public Object clone() {
		return new SystemPencilSize(ssn, ssm, ssp);
	}

	@Override
	public String formatedString() {
		String result = new String();
		// The state count is always shown. Zero inputs or outputs are left out, for example "3
		// states, 1 output".
		if (ssn > 1)
			result = ssn + " states";
		else
			result = ssn + " state";
		if (ssm > 1)
			result += ", " + ssm + " inputs";
		else if (ssm == 1)
			result += ", " + ssm + " input";
		if (ssp > 1)
			result += ", " + ssp + " outputs";
		else if (ssp == 1)
			result += ", " + ssp + " output";
		return result;
	}

	/**
	 * @return The number of columns of B
	 */
	public int getssm() {
		return ssm;
	}

	/**
	 * @return The number of rows of EA-.pencil
	 */
	public int getssn() {
		return ssn;
	}

	/**
	 * @return The number of rows of D
	 */
	public int getssp() {
		return ssp;
	}

	/**
	 * Sets the number of rows of EA-.pencil, the number of columns of B and the
	 * number of rows of D to new values.
	 * 
	 * @param ssn
	 * @param ssm
	 * @param ssp
	 */
	public void setSize(int ssn, int ssm, int ssp) {
		// Unlike the constructor, this does not permit the all-zero size.
		assert ssn > 0;
		assert ssm > 0 || ssp > 0;
		m = ssn + ssp;
		n = ssn + ssm;
		this.ssn = ssn;
		this.ssm = ssm;
		this.ssp = ssp;
	}

	/**
	 * Sets the size of the pencil to the size of ps.
	 * 
	 * @param ps
	 */
	public void setSize(SystemPencilSize ps) {
		this.setSize(ps.ssn, ps.ssm, ps.ssp);
	}

	@Override
	public String toString() {
		if (ssm == 0)
			return "numeric.SystemPencilSize[n=" + ssn + ",p=" + ssp + "]";
		else if (ssp == 0)
			return "numeric.SystemPencilSize[n=" + ssn + ",m=" + ssm + "]";
		else
			return "numeric.SystemPencilSize[n=" + ssn + ",m=" + ssm + ",p="
					+ ssp + "]";
	}
}
