package se.melsanor.stratigraph.core.util;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;

/**
 * An eigenvalue, optionally given as a numerator / denominator pair.
 */
public final class Eigenvalue implements Comparable<Eigenvalue>, Cloneable, SGXGraphNode<Eigenvalue> {

	/**
	 * 1/0: a nonzero numerator over a zero denominator is what isInfinite() tests for.
	 */
	public static Eigenvalue infinite() {
		return new Eigenvalue(new Complex(1), new Complex(0));
	}

	public static Eigenvalue valueOf(String s) {
		return new Eigenvalue(Complex.valueOf(s));
	}

	/**
	 * Numerator of an Eigenvalue
	 */
	private Complex numerator;

	/**
	 * Denominator of an Eigenvalue, does not have to be always set
	 */
	private Complex denominator;

	/**
	 * 0/0 with a denominator present, so a default instance reports isNaN() as true.
	 */
	public Eigenvalue() {
		this.numerator = new Complex();
		this.denominator = new Complex();
	}

	public Eigenvalue(Complex nominator) {
		this.numerator = (nominator == null ? new Complex() : nominator);
		this.denominator = null;
	}

	public Eigenvalue(Complex nominator, Complex denominator) {
		this.numerator = (nominator == null ? new Complex() : nominator);
		this.denominator = denominator;
	}

	public Eigenvalue(double nominator) {
		this.numerator = new Complex(nominator);
		this.denominator = null;
	}

	/**
	 * Both numbers become the real and imaginary parts of the numerator; no denominator is set.
	 */
	public Eigenvalue(double nominator, double denominator) {
		this.numerator = new Complex(nominator, denominator);
		this.denominator = null;
	}

	/**
	 * Deep copy. A null source yields zero with no denominator.
	 */
	public Eigenvalue(Eigenvalue e) {
		this.numerator = (e == null ? new Complex() : new Complex(e.numerator));
		this.denominator = (e == null || e.denominator == null ? null : new Complex(e.denominator));
	}

	@Override
	public int compareTo(Eigenvalue e) {
		// Infinities equal others of the same sign, and an infinity ranks above any finite value.
		if (this.isPosInfinite() && e.isPosInfinite()) return 0;
		if (this.isNegInfinite() && e.isNegInfinite()) return 0;
		if (this.isNegInfinite() && e.isPosInfinite()) return -1;
		if (this.isInfinite()) return 1;
		if (e.isInfinite()) return -1;

		// Finite values are ordered by the modulus of value(), then by real and imaginary part, so
		// that 1 and -1 differ; a NaN operand makes value() throw.
		if (this.value().equals(e.value())) return 0;
		int order = Double.compare(this.value().abs(), e.value().abs());
		if (order == 0) order = Double.compare(this.value().real(), e.value().real());
		if (order == 0) order = Double.compare(this.value().imag(), e.value().imag());
		return order;
	}

	@Override
	public boolean equals(Object obj) {
		// Structural comparison, so 2 with no denominator is not equal to 2/1.
		if (obj instanceof Eigenvalue
				&& this.numerator.equals(((Eigenvalue) obj).numerator)
				&& ((this.denominator == null 
						&& ((Eigenvalue) obj).denominator == null)
						|| (this.denominator != null 
								&& ((Eigenvalue) obj).denominator != null 
								&& this.denominator.equals(((Eigenvalue) obj).denominator)))) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getXMLNodeName() {
		return "eigenvalue";
	}

	@Override
	public int hashCode()	{
		if (denominator == null) return numerator.hashCode();
		else return denominator.hashCode() ^ numerator.hashCode();
	}

	public double imag() {
		double num_re = this.numerator.real();
		double num_im = this.numerator.imag();
		// A missing denominator counts as 1+0i.
		double den_re = (this.denominator == null ? 1.0 : this.denominator.real());
		double den_im = (this.denominator == null ? 0.0 : this.denominator.imag());
		double den = den_re * den_re + den_im * den_im;
		if (den == 0) throw new ArithmeticException("Infinte Eigenvalue");
		// Imaginary part of the numerator times the conjugate of the denominator: (1+2i)/(3+4i)
		// gives 2/25 = 0.08.
		double imag = num_re * (- den_im) + num_im * den_re;
		return (imag / den);
	}

	public boolean isFinite() {
		// 0/0 is neither finite nor infinite.
		if (this.denominator == null || !this.denominator.isZero()) return true;
		else return false;
	}

	public boolean isInfinite() {
		// Needs a nonzero numerator; 0/0 is NaN instead.
		if (!this.numerator.isZero()
				&& (this.denominator != null
				&& this.denominator.isZero())) return true;
		else return false;
	}

	public boolean isNaN() {
		if (this.numerator.isZero()
				&& (this.denominator != null
				&& this.denominator.isZero())) return true;
		else return false;
	}

	public boolean isNegInfinite() {
		if (isInfinite() && this.numerator.real() < 0) return true;
		else return false;
	}

	public boolean isPosInfinite() {
		// The sign comes from the numerator's real part, so i/0 counts as positive infinity.
		if (isInfinite() && this.numerator.real() >= 0) return true;
		else return false;
	}

	public boolean isZero() {
		// A 0/0 value also reports zero here, since it is not infinite.
		if (this.numerator.isZero() 
				&& !isInfinite()) return true;
		else return false;
	}

	/**
	 * @return Pair of <code>Complex</code> numbers modeling this
	 * 		eigenvalue. A pair consists of two <code>Complex</code> numbers
	 * 		where the first <code>Complex</code> number is the numerator
	 * 		and the latter is the denominator. Both are copies.
	 */
	public Complex[] pair() {
		Complex[] l = new Complex[2];
		l[0] = new Complex(numerator);
		// A missing denominator is returned as 1+0i so callers can always divide.
		if (denominator == null) l[1] = new Complex(1, 0);
		else l[1] = new Complex(denominator);
		return l;
	}

	@Override
	public Eigenvalue parseXMLNode(Element node, SGXGraphReader reader) throws SGXException {

		// Overwrites this instance and returns it. A node without denom-real has no denominator.
		double num_real = Double.valueOf(node.getAttribute("num-real"));
		if (node.hasAttribute("num-imag")) {
			double num_imag = Double.valueOf(node.getAttribute("num-imag"));
			this.numerator = new Complex(num_real, num_imag);
		} else this.numerator = new Complex(num_real);

		// A denominator is read only when denom-real is present; a missing denom-imag means 0.
		if (node.hasAttribute("denom-real")) {

			double den_real = Double.valueOf(node.getAttribute("denom-real"));
			if (node.hasAttribute("denom-imag")) {
				double den_imag = Double.valueOf(node.getAttribute("denom-imag"));
				this.denominator = new Complex(den_real, den_imag);
			} else this.denominator = new Complex(den_real, 0);
		} else this.denominator = null;

		return this;
	}

	public double real() {
		double num_re = this.numerator.real();
		double num_im = this.numerator.imag();
		double den_re = (this.denominator == null ? 1.0 : this.denominator.real());
		double den_im = (this.denominator == null ? 0.0 : this.denominator.imag());
		double den = den_re * den_re + den_im * den_im;
		if (den == 0) throw new ArithmeticException("Infinte Eigenvalue");
		// Real part of the numerator times the conjugate of the denominator: (1+2i)/(3+4i) gives
		// 11/25 = 0.44.
		double real = num_re * den_re - num_im * (- den_im);
		return (real / den);
	}

	/**
	 * Rounding off the nominator and denominator of an eigenvalue according to a given epsilon.
	 * See {@link Complex#round(double)} for further information.
	 * 
	 * @param eps epsilon representing the rounding accuracy
	 * @return new <code>Eigenvalue</code> with rounded off nominator and denominator.
	 */
	public Eigenvalue round(double eps) {
		Complex nom = this.numerator.round(eps);
		// Keeps the denominator absent instead of rounding it into 1.
		Complex den = (this.denominator != null ? this.denominator.round(eps) : null);
		return new Eigenvalue(nom, den);
	}
	
	@Override
	public String toString() {
		// Uses SGFont symbols and 5 digits.
		return toString(SGFontCharset.charset, 5, Complex.EPS);
	}
	
	public String toString(Charset charset, int digits, double eps) {
		if (this.denominator == null) return this.numerator.toString(charset, digits, eps);
		else if (this.denominator.isZero())
			// Zero denominator: if the nominator is zero as well...
			// ...return 'not a number' as string
			// ...otherwise return 'infinite' as string
			return new String(this.numerator.isZero() ? charset.NAN : charset.INF);
		else return Complex.divide(numerator, denominator).toString(charset, digits, eps);
	}

	@Override
	public Element toXMLNode(SGXGraphWriter writer)	{

		Element node = writer.createElement(this);

		// Setting up the numerator
		node.setAttribute("num-real", Double.toString(numerator.real()));
		// A zero imaginary part is left out; parseXMLNode reads a missing num-imag as 0.
		if (numerator.imag() != 0) node.setAttribute("num-imag", Double.toString(numerator.imag()));
		
		// Setting up the denominator
		if (denominator != null) {
			node.setAttribute("denom-real", Double.toString(denominator.real()));
			if (denominator.imag() != 0) node.setAttribute("denom-imag", Double.toString(denominator.imag()));
		}

		return node;
	}

	public Complex value() {
		// Returns a copy so callers cannot reach the stored numerator. A zero denominator throws,
		// with the message telling NaN from infinite.
		if (denominator == null) return new Complex(numerator);
		else {
			if (denominator.isZero()) {
				if (numerator.isZero()) throw new ArithmeticException("Eigenvalue is NaN");
				else throw new ArithmeticException("Infinite Eigenvalue");
			} else return Complex.divide(numerator, denominator);
		}
	}
}
