/*
 * Formats doubles to at most maxDigits significant digits: plain decimal when the value is exact
 * and fits, otherwise a mantissa followed by the charset's CDOT, 10 and a superscript exponent.
 * The private format handles only magnitudes, so the public and eigenvalue overloads write signs
 * themselves. A static helper prints a long's 64 bits.
 */
package se.melsanor.stratigraph.core.util;

import java.text.CharacterIterator;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.StringCharacterIterator;

public final class SGFontFormat extends NumberFormat {
	/**
	 * Bits go from most to least significant, with a space after every eighth bit including the
	 * last, giving 72 characters.
	 */
	public static String longToBitString(final long val) {
		int i;
		long v;
		final StringBuffer b = new StringBuffer();
		for (i = 63; i >= 0; --i) {
			v = (val & (1L << i)) >>> i;
			b.append(v > 0 ? '1' : '0');
			if ((i % 8) == 0) {
				b.append(' ');
			}
		}
		return b.toString();
	}

	private static final long serialVersionUID = -5583173642650937128L;

	private final Charset charset;
	private int maxDigits = 5;

	public SGFontFormat(final Charset charsetRef) {
		super();
		this.charset = charsetRef;
	}

	private StringBuffer format(double d, final StringBuffer buff,
			final boolean withSign) {
		// The value becomes a 14-digit integer mantissa; dividing by mod (10^9 for the default 5)
		// keeps its leading maxDigits digits.
		final long mod = (long) Math.pow(10, 14 - this.maxDigits);
		int exponent;
		final double log10 = Math.log(10);
		boolean isNeg = d < 0;
		if (isNeg) {
			d = -d;
		}
		long digits;
		if (d == 0) {
			exponent = 0;
			digits = 0;
		} else {
			// a number between 0 and 1 will have a negative exponent
			exponent = (int) Math.floor(Math.log(d) / log10 + 1);
			// If the log estimate lands one power low, the mantissa reaches 15 digits, which the
			// check below fixes; the decrement leaves exponent as the leading digit's power, 1 for
			// 12.5.
			digits = Math.round(d * Math.exp(-exponent * log10) * 1e14);
			if (digits >= 100000000000000L) {
				digits /= 10;
				++exponent;
			}
			--exponent;
		}

		// True when digits past maxDigits are non-zero; every such rounded value later takes the
		// exponent form.
		final boolean needsRounding = digits % mod > 0;

		long frac = Math.round(digits * 1.0 / mod);
		// Rounding can carry one digit further, e.g. 99999.7 gives 100000, so one digit is dropped
		// and the exponent raised.
		if (frac * mod >= 100000000000000L) {
			frac /= 10;
			++exponent;
		}
		if (needsRounding == false) {
			while ((frac % 10) == 0 && frac != 0) {
				frac /= 10;
			}
		}

		final String adjustedNumStr = Long.toString(frac);

		final StringCharacterIterator iter = new StringCharacterIterator(
				adjustedNumStr);
		final int numDigits = adjustedNumStr.length();

		boolean useExponent = exponent != 1;
		if (exponent <= 0 && numDigits - exponent <= this.maxDigits) {
			useExponent = needsRounding;
		}
		if (exponent > 0 && exponent < this.maxDigits) {
			useExponent = needsRounding;
		}

		// For 0.05 (frac 5, exponent -2) this is min(2, 4) = 2, printing 0.05 with the point after
		// the first zero.
		final int leadingZeros = useExponent == false && exponent <= 0 ? Math
				.min(-exponent, this.maxDigits - numDigits) : 0;
		final int pointAt = useExponent ? 1 : exponent > 0 ? exponent + 1 : 1;
		int i = 0;
		char c = '0';
		if (withSign) {
			buff.append(isNeg ? '-' : '+');
		}
		while (c != CharacterIterator.DONE) {
			if (i == leadingZeros) {
				c = iter.first();
			}
			if (i == pointAt) {
				buff.append('.');
			}

			buff.append(c);

			if (i >= leadingZeros) {
				c = iter.next();
			}
			// Inside the integer part an exhausted iterator yields '0', so 12000 (frac 12,
			// exponent 4) prints all five digits.
			if (i < exponent) {
				if (c == CharacterIterator.DONE) {
					c = '0';
				}
			}
			if (i == this.maxDigits - 1) {
				c = CharacterIterator.DONE;
			}
			i++;
		}

		if (useExponent) {
			buff.append(this.charset.CDOT);
			buff.append(10);
			buff.append(this.charset.supInteger(exponent));
		}
		return buff;
	}

	@Override
	public StringBuffer format(final double number,
			final StringBuffer toAppendTo, final FieldPosition pos) {
		if (number < 0) {
			toAppendTo.append('-');
		}
		this.format(number, toAppendTo, false);
		return toAppendTo;
	}

	public String format(final Eigenvalue eigenvalue) {
		return this.format(eigenvalue, new StringBuffer(), null).toString();
	}

	/**
	 * Unit imaginary parts print as a bare i, so real -2, imag 1 gives -2+i; signs are appended
	 * here because format writes magnitudes.
	 */
	public StringBuffer format(final Eigenvalue eigenvalue,
			final StringBuffer toAppendTo, final FieldPosition pos) {
		if (eigenvalue.isNaN()) {
			toAppendTo.append("NaN");
		} else if (eigenvalue.isNegInfinite()) {
			toAppendTo.append('-');
			toAppendTo.append(this.charset.INF);
		} else if (eigenvalue.isPosInfinite()) {
			toAppendTo.append(this.charset.INF);
		} else {
			final Complex valuec = eigenvalue.value();
			if (valuec.real() == 0 && valuec.imag() == 0) {
				this.format(0.0, toAppendTo, false);
			} else if (valuec.real() == 0) {
				if (valuec.imag() < 0)
					toAppendTo.append('-');
				if (Math.abs(valuec.imag()) != 1) {
					this.format(valuec.imag(), toAppendTo, false);
				}
				toAppendTo.append('i');
			} else {
				if (valuec.real() < 0)
					toAppendTo.append('-');
				this.format(valuec.real(), toAppendTo, false);
				if (valuec.imag() != 0) {
					toAppendTo.append(valuec.imag() < 0 ? '-' : '+');
					if (Math.abs(valuec.imag()) != 1) {
						this.format(valuec.imag(), toAppendTo, false);
					}
					toAppendTo.append('i');
				}
			}
		}
		return toAppendTo;
	}

	@Override
	public StringBuffer format(final long number, final StringBuffer toAppendTo,
			final FieldPosition pos) {
		return toAppendTo.append(number);
	}

	@Override
	public Number parse(final String source, final ParsePosition parsePosition) {
		return null;
	}
}
