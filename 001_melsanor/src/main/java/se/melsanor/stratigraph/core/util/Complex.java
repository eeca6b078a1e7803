package se.melsanor.stratigraph.core.util;

/**
 * Class modeling a complex number.
 * 
 */
public final class Complex extends Number implements Comparable<Complex>, Cloneable {
	static final long serialVersionUID = 6399502431493290453L;
	
	/**
	 * 2^-52, the gap between 1.0 and the next larger double; used as the default threshold for
	 * printing tiny parts as an epsilon symbol.
	 */
	public static final double EPS = Math.pow(2, -52);

	/**
	 * @param z
	 * @return Absolute value of argument <code>z</code>
	 */
	public static double abs(Complex z) {
		return z.abs();
	}
	
	/**
	 * @param z
	 * @return Complex conjugate of <code>z</code>
	 */
	public static Complex conj(Complex z) {
		// Going through the copy constructor makes a null z act as zero.
		return new Complex(z).conj();
	}

	/**
	 * @param z
	 * @param w
	 * @return Quotient of <code>z / w</code>
	 */
	public static Complex divide(Complex z, Complex w) {
		// A null z is read as zero; a null w makes the instance divide throw NullPointerException.
		return new Complex(z).divide(w);
	}
	
	/**
	 * @param z
	 * @param w
	 * @return Difference of <code>z</code> minus <code>w</code>
	 */
	public static Complex minus(Complex z, Complex w) {
		return new Complex(z).minus(w);
	}

	/**
	 * @param z
	 * @param w
	 * @return Product of <code>z</code> and <code>w</code>
	 */
	public static Complex multiply(Complex z, Complex w) {
		return new Complex(z).multiply(w);
	}

	/**
	 * @param z
	 * @param w
	 * @return Sum of <code>z</code> and <code>w</code>
	 */
	public static Complex plus(Complex z, Complex w) {
		return new Complex(z).plus(w);
	}
	
	/**
	 * A value with magnitude at most eps that is not exactly zero prints as the charset's epsilon
	 * symbol, with a leading minus when negative; exact zero is formatted normally.
	 */
	private static String toString(double d, Charset charset, int digits, double eps) {
		if (Math.abs(d) <= eps && d != 0) {
			StringBuilder sb = new StringBuilder();
			if (d < 0) sb.append('-');
			sb.append(charset.EPSILON);
			return sb.toString();
		} else return charset.formatDouble(d, digits, true);
	}
	
	/**
	 * Creates a <code>Complex</code> from a <code>String</code> of the form
	 * <code>re+imi</code>.
	 * 
	 * @param s Complex number as <code>String</code>
	 * @return <code>Complex</code> matching the <code>String s</code>
	 * @throws NumberFormatException If <code>s</code> is not a valid representation of a complex-value.
	 */
	public static Complex valueOf(String s) throws NumberFormatException {
		double re = 0.0;
		double im = 0.0;
		// Splits at the first '+', so "3.0+2.5i" gives (3.0, 2.5). A negative imaginary part must
		// be written as "1+-2i"; with no '+' the substring call throws, and that surfaces as
		// NumberFormatException.
		int index = s.indexOf("+");
		try {
			re = Double.valueOf(s.substring(0, index));
			im = Double.valueOf(s.substring(index + 1, s.indexOf("i")));
		} catch (StringIndexOutOfBoundsException e) {
			throw new NumberFormatException();
		}
		return new Complex(re, im);
	}
	
	/**
	 * Real part of the complex number
	 */
	public final Double real;

	/**
	 * Imaginary part of the complex number
	 */
	public final Double imag;
	
	/**
	 * Constructor for a zero-complex number
	 */
	public Complex() {
		this.real = 0.0;
		this.imag = 0.0;
	}
	
	/**
	 * Constructor for a complex value alike another complex value
	 * @param c
	 */
	public Complex(Complex c) {
		// A null source yields zero rather than throwing.
		if (c == null) {
			this.real = 0.0;
			this.imag = 0.0;
		} else {
			this.real = c.real;
			this.imag = c.imag;
		}
	}

	/**
	 * Constructor for a complex number given only real part
	 * @param real value of the complex number
	 */
	public Complex(double real) {
		this.real = real;
		this.imag = 0.0;
	}
	
	/**
	 * Constructor for a complex number given real and imaginary parts
	 * @param real value of the complex number
	 * @param imag value of the complex number
	 */
	public Complex(double real, double imag) {
		this.real = real;
		this.imag = imag;
	}
	
	/**
	 * Constructor parsing a complex number from its string form.
	 * 
	 * @param s the complex number as <code>String</code>
	 */
	public Complex(String s) {
		Complex z = valueOf(s);
		this.real = z.real;
		this.imag = z.imag;
	}
	
	/**
	 * @return Absolute value of the complex number
	 */
	public double abs() {
		return Math.sqrt(real * real + imag * imag);
	}
	
	@Override
	public byte byteValue() {
		// Unlike the other Number conversions, this one uses only the real part.
		return new Double(real).byteValue();
	}

	@Override
	public int compareTo(Complex z) {
		// Orders by real part first, then by imaginary part.
		double dv_real = this.real - z.real;
		double dv_imag = this.imag - z.imag;
		if (dv_real < 0) return -1;
		else if (dv_real > 0) return 1;
		else if (dv_imag < 0) return -1;
		else if (dv_imag > 0) return 1;
		else return 0;
	}
	
	/**
	 * Calculates the complex conjugate of this complex number.
	 * 
	 * @return a new <code>Complex</code> holding the conjugate
	 */
	public Complex conj() {
		return new Complex(real(), - imag);
	}
	
	/**
	 * Calculates the quotient of <code>this / z</code>.
	 * 
	 * @param z denominator of the fraction
	 * @return a new <code>Complex</code> holding the quotient
	 */
	public Complex divide(Complex z) {
		// Multiplies by the conjugate of z. Here imag still means the field, because the local of
		// that name is only declared on the next line. Example: (1+2i)/(3+4i) gives 11 and 2 over
		// den 25, which is 0.44+0.08i.
		double real = this.real * z.real - imag * (- z.imag);
		double imag = this.real * (-z.imag) + this.imag * z.real;
		// A zero divisor makes den 0, so double division returns Infinity or NaN parts instead of
		// throwing.
		double den = z.imag * z.imag + z.real * z.real;
		return new Complex(real / den, imag / den);
	}
	
	@Override
	public double doubleValue() {
		// Returns the real part when the imaginary part is exactly zero and the modulus otherwise:
		// 3+4i gives 5.0, and -3+0i gives -3.0.
		return imag != 0 ? abs() : real;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Double.equals compares bit patterns, so 0.0 and -0.0 differ here and NaN equals NaN.
		if (obj instanceof Complex 
				&& ((Complex) obj).real.equals(this.real)
				&& ((Complex) obj).imag.equals(this.imag)) return true;
		else return false;
	}
	
	@Override
	public float floatValue() {
		return new Double(imag != 0 ? abs() : real).floatValue();
	}
	
	@Override
	public int hashCode() {
		// Matches equals because both use Double semantics on each part.
		return real.hashCode() ^ imag.hashCode();
	}
	
	/**
	 * @return Imaginary part of the complex number
	 */
	public double imag() {
		return this.imag;
	}
	
	@Override
	public int intValue() {
		return new Double(imag != 0 ? abs() : real).intValue();
	}
	
	/**
	 * @return true when real and imaginary part both are zero
	 */
	public boolean isZero() {
		// Uses primitive ==, so unlike equals this treats -0.0 as zero.
		if (imag == 0 && real == 0) return true;
		else return false;
	}
	
	@Override
	public long longValue() {
		return new Double(imag != 0 ? abs() : real).longValue();
	}
	
	/**
	 * Calculates the difference of <code>this</code> minus <code>z</code>.
	 * 
	 * @param z subtrahend of the difference
	 * @return a new <code>Complex</code> holding the difference
	 */
	public Complex minus(Complex z) {
		double new_real = this.real - z.real;
		double new_imag = this.imag - z.imag;
		return new Complex(new_real, new_imag);
	}
	
	/**
	 * Calculates the product of <code>this</code> and <code>z</code>.
	 * 
	 * @param z factor of the product
	 * @return a new <code>Complex</code> holding the product
	 */
	public Complex multiply(Complex z) {
		double real = this.real * z.real - this.imag * z.imag;
		double imag = this.real * z.imag + this.imag * z.real;
		return new Complex(real, imag);
	}
	
	/**
	 * Calculates the sum of <code>this</code> and <code>z</code>.
	 * 
	 * @param z addend of the sum
	 * @return a new <code>Complex</code> holding the sum
	 */
	public Complex plus(Complex z) {
		double real = this.real + z.real;
		double imag = this.imag + z.imag;
		return new Complex(real, imag);
	}
	
	/**
	 * @return Real part of the complex number
	 */
	public double real() {
		return this.real;
	}
	
	/**
	 * Rounding off the real and imaginary part of a complex number according to a given
	 * epsilon. Parts with an absolute value below epsilon become zero.
	 * 
	 * @param eps represents the decimal step of precision
	 * @return Complex number <code>this</code> with rounded off real and imaginary parts 
	 */
	public Complex round(double eps) {
		// A part strictly below eps in magnitude becomes 0; one exactly equal to eps is kept.
		// round(1e-3) maps 0.0005+2i to 0+2i.
		double re = (Math.abs(real()) < eps ? 0.0 : real());
		double im = (Math.abs(imag()) < eps ? 0.0 : imag());
		return new Complex(re, im);
	}
	
	@Override
	public short shortValue() {
		return new Double(imag != 0 ? abs() : real).shortValue();
	}
	
	@Override
	public String toString() {
		// ASCII symbols, 6 digits and machine epsilon.
		return toString(ASCIICharset.charset, 6, EPS);
	}

	public String toString(Charset charset, int digits, double eps) {
		// Prints the real part only when it is nonzero or the whole number is zero. Examples: 3-2i
		// becomes "3-2i", 0+1i becomes "i", 2-1i becomes "2-i".
		StringBuilder sb = new StringBuilder();
		// Append real part
		if (real != 0.0 || imag == 0) {
			sb.append(toString(real, charset, digits, eps));
		}
		
		// Append imaginary part
		if (imag != 0) {

			// Append sign if imaginary part > 0 and any real part
			if (imag > 0 && this.real != 0) {
				// A negative imaginary part gets its minus from its own formatted value, so only
				// '+' is added here.
				sb.append("+");
			}
			
			// Append sign if imaginary part -1
			if (imag == -1) {
				// The factor is dropped for -1, so the minus must be written explicitly.
				sb.append("-");
			}
			
			// Only print constant factor if not trivial
			if (imag != 1 && imag != -1) {
				sb.append(toString(imag, charset, digits, eps));
			}
			
			// Append constant 'i'
			sb.append('i');
		}
		
		return sb.toString();
	}
}
