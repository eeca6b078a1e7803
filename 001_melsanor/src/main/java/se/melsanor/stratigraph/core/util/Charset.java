package se.melsanor.stratigraph.core.util;

/**
 * The total character mapping used when displaying text messages. Use public
 * methods or fields to reference the technique of use.
 *
 */
public abstract class Charset {

    /**
     * This shared zero-length array is returned by every prefix and postfix method; being empty,
     * it has nothing a caller could change. All symbol fields below are public and non-final.
     */
    protected static final char[] zv = new char[0];

    /**
     * Centered dot glyph.
     */
    public char CDOT;

    /**
     * Base character for bold letters.
     */
    public char ABOLD;

    /**
     * Subscript 0.
     */
    public char SUB0;

    /**
     * Superscript 0.
     */
    public char SUP0;

    /**
     * Variable name for greek letter 'alpha'.
     */
    public char ALPHA;

    /**
     * Variable name for greek letter 'beta/sharfos'.
     */
    public char BETA;

    /**
     * Variable name for greek letter 'gamma'.
     */
    public char GAMMA;

    /**
     * Variable name for greek letter 'delta'.
     */
    public char DELTA;

    /**
     * Variable name for greek letter 'epsilon'.
     */
    public char EPSILON;

    /**
     * Variable name for greek letter 'zeta'.
     */
    public char ZETA;

    /**
     * Variable name for greek letter 'eta'.
     */
    public char ETA;

    /**
     * Variable name for greek letter 'theta'.
     */
    public char THETA;

    /**
     * Variable name for greek letter 'iota'.
     */
    public char IOTA;

    /**
     * Variable name for greek letter 'kappa'.
     */
    public char KAPPA;

    /**
     * Variable name for greek letter 'lambda'.
     */
    public char LAMBDA;

    /**
     * Variable name for greek letter 'mu'.
     */
    public char MU;

    /**
     * Variable name for greek letter 'nu'.
     */
    public char NU;

    /**
     * Variable name for greek letter 'xi'.
     */
    public char XI;

    /**
     * Variable name for greek letter 'omikron'.
     */
    public char OMIKRON;

    /**
     * Variable name for greek letter 'pi'.
     */
    public char PI;

    /**
     * Variable name for greek letter 'rho'.
     */
    public char RHO;

    /**
     * Variable name for greek letter 'sigma'.
     */
    public char SIGMA;

    /**
     * Variable name for greek letter 'tau'.
     */
    public char TAU;

    /**
     * Variable name for greek letter 'upsilon'.
     */
    public char UPSILON;

    /**
     * Variable name for greek letter 'phi'.
     */
    public char PHI;

    /**
     * Variable name for greek letter 'chi'.
     */
    public char CHI;

    /**
     * Variable name for greek letter 'psi'.
     */
    public char PSI;

    /**
     * Variable name for greek letter 'omega'.
     */
    public char OMEGA;

    /**
     * Lowercase Ell.
     */
    public char ELL;

    /**
     * Superscript plus sign.
     */
    public char SUPPLUS;

    /**
     * Superscript minus sign.
     */
    public char SUPMINUS;

    /**
     * Superscript left parentheses.
     */
    public char SUPPARENLEFT;

    /**
     * Superscript right parentheses.
     */
    public char SUPPARENRIGHT;

    /**
     * Superscript times sign.
     */
    public char SUPTIMES;

    /**
     * Superscript period.
     */
    public char SUPPERIOD;

    /**
     * Superscript comma.
     */
    public char SUPCOMMA;

    /**
     * Superscript inverse sign.
     */
    public char SUPINVERSE;

    /**
     * Superscript lowercase Ell.
     */
    public char SUPELL;

    /**
     * Subscript plus sign.
     */
    public char SUBPLUS;

    /**
     * Subscript minus sign.
     */
    public char SUBMINUS;

    /**
     * Subscript left parentheses.
     */
    public char SUBPARENLEFT;

    /**
     * Subscript right parentheses.
     */
    public char SUPBARENRIGHT;

    /**
     * Subscript times sign.
     */
    public char SUBTIMES;

    /**
     * Subscript period.
     */
    public char SUBPERIOD;

    /**
     * Subscript comma.
     */
    public char SUBCOMMA;

    /**
     * Subscript inverse sign.
     */
    public char SUBINVERSE;

    /**
     * Subscript lowercase Ell.
     */
    public char SUBELL;

    /**
     * Subscript greek letter 'alpha'.
     */
    public char SUBALPHA;

    /**
     * Subscript greek letter 'beta/sharfos'.
     */
    public char SUBBETA;

    /**
     * Subscript greek letter 'gamma'.
     */
    public char SUBGAMMA;

    /**
     * Subscript greek letter 'delta'.
     */
    public char SUBDELTA;

    /**
     * Subscript greek letter 'epsilon'.
     */
    public char SUBEPSILON;

    /**
     * Subscript greek letter 'zeta'.
     */
    public char SUBZETA;

    /**
     * Subscript greek letter 'eta'.
     */
    public char SUBETA;

    /**
     * Subscript greek letter 'theta'.
     */
    public char SUBTHETA;

    /**
     * Subscript greek letter 'iota'.
     */
    public char SUBIOTA;

    /**
     * Subscript greek letter 'kappa'.
     */
    public char SUBKAPPA;

    /**
     * Subscript greek letter 'lambda'.
     */
    public char SUBLAMBDA;

    /**
     * Subscript greek letter 'mu'.
     */
    public char SUBMU;

    /**
     * Subscript greek letter 'nu'.
     */
    public char SUBNU;

    /**
     * Subscript greek letter 'xi'.
     */
    public char SUBXI;

    /**
     * Subscript greek letter 'omikron'.
     */
    public char SUBOMIKRON;

    /**
     * Subscript greek letter 'pi'.
     */
    public char SUBPI;

    /**
     * Subscript greek letter 'rho'.
     */
    public char SUBRHO;

    /**
     * Subscript greek letter 'sigma'.
     */
    public char SUBSIGMA;

    /**
     * Subscript greek letter 'tau'.
     */
    public char SUBTAU;

    /**
     * Subscript greek letter 'upsilon'.
     */
    public char SUBUPSILON;

    /**
     * Subscript greek letter 'phi'.
     */
    public char SUBPHI;

    /**
     * Subscript greek letter 'chi'.
     */
    public char SUBCHI;

    /**
     * Subscript greek letter 'psi'.
     */
    public char SUBPSI;

    /**
     * Subscript greek letter 'omega'.
     */
    public char SUBOMEGA;

    /**
     * Superscript greek letter 'Alpha'.
     */
    public char SUPALPHA;

    /**
     * Superscript greek letter 'Beta/sharfos'.
     */
    public char SUPBETA;

    /**
     * Superscript greek letter 'Gamma'.
     */
    public char SUPGAMMA;

    /**
     * Superscript greek letter 'Delta'.
     */
    public char SUPDELTA;

    /**
     * Superscript greek letter 'Epsilon'.
     */
    public char SUPEPSILON;

    /**
     * Superscript greek letter 'Zeta'.
     */
    public char SUPZETA;

    /**
     * Superscript greek letter 'Eta'.
     */
    public char SUPETA;

    /**
     * Superscript greek letter 'Theta'.
     */
    public char SUPTHETA;

    /**
     * Superscript greek letter 'Iota'.
     */
    public char SUPIOTA;

    /**
     * Superscript greek letter 'Kappa'.
     */
    public char SUPKAPPA;

    /**
     * Superscript greek letter 'Lambda'.
     */
    public char SUPLAMBDA;

    /**
     * Superscript greek letter 'Mu'.
     */
    public char SUPMU;

    /**
     * Superscript greek letter 'Nu'.
     */
    public char SUPNU;

    /**
     * Superscript greek letter 'Xi'.
     */
    public char SUPXI;

    /**
     * Superscript greek letter 'Omikron'.
     */
    public char SUPOMIKRON;

    /**
     * Superscript greek letter 'Pi'.
     */
    public char SUPPI;

    /**
     * Superscript greek letter 'Rho'.
     */
    public char SUPRHO;

    /**
     * Superscript greek letter 'Sigma'.
     */
    public char SUPSIGMA;

    /**
     * Superscript greek letter 'Tau'.
     */
    public char SUPTAU;

    /**
     * Superscript greek letter 'Upsilon'.
     */
    public char SUPUPSILON;

    /**
     * Superscript greek letter 'Phi'.
     */
    public char SUPPHI;

    /**
     * Superscript greek letter 'Chi'.
     */
    public char SUPCHI;

    /**
     * Superscript greek letter 'Psi'.
     */
    public char SUPPSI;

    /**
     * Superscript greek letter 'Omega'.
     */
    public char SUPOMEGA;

    /**
     * Subscript symbol A.
     */
    public char SUBA;

    /**
     * Subscript symbol B.
     */
    public char SUBB;

    /**
     * Subscript symbol C.
     */
    public char SUBC;

    /**
     * Subscript symbol D.
     */
    public char SUBD;

    /**
     * Subscript symbol E.
     */
    public char SUBE;

    /**
     * Subscript symbol F.
     */
    public char SUBF;

    /**
     * Subscript symbol G.
     */
    public char SUBG;

    /**
     * Subscript symbol H.
     */
    public char SUBH;

    /**
     * Subscript symbol I.
     */
    public char SUBI;

    /**
     * Subscript symbol J.
     */
    public char SUBJ;

    /**
     * Subscript symbol K.
     */
    public char SUBK;

    /**
     * Subscript symbol L.
     */
    public char SUBL;

    /**
     * Subscript symbol M.
     */
    public char SUBM;

    /**
     * Subscript symbol N.
     */
    public char SUBN;

    /**
     * Subscript symbol O.
     */
    public char SUBO;

    /**
     * Subscript symbol P.
     */
    public char SUBP;

    /**
     * Subscript symbol Q.
     */
    public char SUBQ;

    /**
     * Subscript symbol R.
     */
    public char SUBR;

    /**
     * Subscript symbol S.
     */
    public char SUBS;

    /**
     * Subscript symbol T.
     */
    public char SUBT;

    /**
     * Subscript symbol U.
     */
    public char SUBU;

    /**
     * Subscript symbol V.
     */
    public char SUBV;

    /**
     * Subscript symbol W.
     */
    public char SUBW;

    /**
     * Subscript symbol X.
     */
    public char SUBX;

    /**
     * Subscript symbol Y.
     */
    public char SUBY;

    /**
     * Subscript symbol Z.
     */
    public char SUBZ;

    /**
     * Superscript symbol A.
     */
    public char SUPA;

    /**
     * Superscript symbol B.
     */
    public char SUPB;

    /**
     * Superscript symbol C.
     */
    public char SUPC;

    /**
     * Superscript symbol D.
     */
    public char SUPD;

    /**
     * Superscript symbol E.
     */
    public char SUPE;

    /**
     * Superscript symbol F.
     */
    public char SUPF;

    /**
     * Superscript symbol G.
     */
    public char SUPG;

    /**
     * Superscript symbol H.
     */
    public char SUPH;

    /**
     * Superscript symbol I.
     */
    public char SUPI;

    /**
     * Superscript symbol J.
     */
    public char SUPJ;

    /**
     * Superscript symbol K.
     */
    public char SUPK;

    /**
     * Superscript symbol L.
     */
    public char SUPL;

    /**
     * Superscript symbol M.
     */
    public char SUPM;

    /**
     * Superscript symbol N.
     */
    public char SUPN;

    /**
     * Superscript symbol O.
     */
    public char SUPO;

    /**
     * Superscript symbol P.
     */
    public char SUPP;

    /**
     * Superscript symbol Q.
     */
    public char SUPQ;

    /**
     * Superscript symbol R.
     */
    public char SUPR;

    /**
     * Superscript symbol S.
     */
    public char SUPS;

    /**
     * Superscript symbol T.
     */
    public char SUPT;

    /**
     * Superscript symbol U.
     */
    public char SUPU;

    /**
     * Superscript symbol V.
     */
    public char SUPV;

    /**
     * Superscript symbol W.
     */
    public char SUPW;

    /**
     * Superscript symbol X.
     */
    public char SUPX;

    /**
     * Superscript symbol Y.
     */
    public char SUPY;

    /**
     * Superscript symbol Z.
     */
    public char SUPZ;

    /**
     * Script variable name 'A'.
     */
    public char[] CALA;

    /**
     * Script variable name 'B'.
     */
    public char[] CALB;

    /**
     * Script variable name 'C'.
     */
    public char[] CALC;

    /**
     * Script variable name 'D'.
     */
    public char[] CALD;

    /**
     * Script variable name 'E'.
     */
    public char[] CALE;

    /**
     * Script variable name 'F'.
     */
    public char[] CALF;

    /**
     * Script variable name 'G'.
     */
    public char[] CALG;

    /**
     * Script variable name 'H'.
     */
    public char[] CALH;

    /**
     * Script variable name 'I'.
     */
    public char[] CALI;

    /**
     * Script variable name 'J'.
     */
    public char[] CALJ;

    /**
     * Script variable name 'K'.
     */
    public char[] CALK;

    /**
     * Script variable name 'L'.
     */
    public char[] CALL;

    /**
     * Script variable name 'M'.
     */
    public char[] CALM;

    /**
     * Script variable name 'N'.
     */
    public char[] CALN;

    /**
     * Script variable name 'O'.
     */
    public char[] CALO;

    /**
     * Script variable name 'P'.
     */
    public char[] CALP;

    /**
     * Script variable name 'Q'.
     */
    public char[] CALQ;

    /**
     * Script variable name 'R'.
     */
    public char[] CALR;

    /**
     * Script variable name 'S'.
     */
    public char[] CALS;

    /**
     * Script variable name 'T'.
     */
    public char[] CALT;

    /**
     * Script variable name 'U'.
     */
    public char[] CALU;

    /**
     * Script variable name 'V'.
     */
    public char[] CALV;

    /**
     * Script variable name 'W'.
     */
    public char[] CALW;

    /**
     * Script variable name 'X'.
     */
    public char[] CALX;

    /**
     * Script variable name 'Y'.
     */
    public char[] CALY;

    /**
     * Script variable name 'Z'.
     */
    public char[] CALZ;

    /**
     * Double struck 'N'.
     */
    public char[] BBN;

    /**
     * Double struck 'C'.
     */
    public char[] BBC;

    /**
     * Double struck 'R'.
     */
    public char[] BBR;

    /**
     * Double struck 'Z'.
     */
    public char[] BBZ;

    /**
     * Double struck 'K'.
     */
    public char[] BBK;

    /**
     * Infinity sign.
     */
    public char[] INF;

    /**
     * 10 exponent symbol.
     */
    public char[] EXP10;

    /**
     * Not a number name symbol.
     */
    public char[] NAN;

    /**
     * Less than character misc.
     */
    public char[] LTLIGATURE;

    /**
     * Circled plus.
     */
    public char[] OPLUS;

    /**
     * Circled times.
     */
    public char[] OMULTIPLY;

    /**
     * Miscellaneous font character for arrows.
     */
    public char[] ARROW;

    /**
     * Miscellaneous font character for transpose.
     */
    public char TRANSPOSE;

    /**
     * Transpose ascii symbol.
     */
    public char[] TRANSPOSEZW;

    /**
     * Bullet character.
     */
    public char[] BULLET;

    /**
     * Midpoint character.
     */
    public char[] MIDDOT;

    /**
     * Dot above variable character.
     */
    public char[] XDOT;

    /**
     * Dot above variable character.
     */
    public char[] YDOT;

    /**
     * Ddot above variable character.
     */
    public char[] XDDOT;

    /**
     * Ddot above variable character.
     */
    public char[] YDDOT;

    /**
     * Multiplication Sign.
     */
    public char[] MULTIPLY;

    /**
     * Approximately equal to.
     */
    public char[] APPROXEQ;

    /**
     * Identical To.
     */
    public char[] EQVIVALENT;

    /**
     * Much less than.
     */
    public char[] LESSMUCH;

    /**
     * Much greater than.
     */
    public char[] GREATERMUCH;

    /**
     * Not equal to.
     */
    public char[] NOTEQUAL;

    /**
     * Less than or equal to.
     */
    public char[] LESSEQUAL;

    /**
     * Greater than or equal to.
     */
    public char[] GREATEREQUAL;

    /**
     * Set union.
     */
    public char[] UNION;

    /**
     * Element of characters.
     */
    public char[] ELEMENT;

    /**
     * Angle bracket right.
     */
    public char[] ANGBRACKETR;

    /**
     * Angle bracket left.
     */
    public char[] ANGBRACKETL;

    /**
     * Allocate a new array of characters using the specified character
     * references.
     *
     * @param cf
     *            character references
     * @return a new array of characters
     */
    protected static char[] allocator(final int... cf) {
        // Takes ints so char literals can be passed directly, and each value is narrowed back to
        // char. No arguments give an empty array. Each call makes a new array, so fields filled
        // with equal characters, such as CALN and BBN in the ASCII mapping, are separate arrays.
        final char[] chars = new char[cf.length];
        int i = 0;
        for (int c : cf) {
            chars[i++] = (char) c;
        }
        return chars;
    }

    /**
     * Transform an offset into the corresponding bold character.
     *
     * @param i
     *            the offset from the bold base character
     * @return the bold character
     */
    public final char bold(int i) {
        // Assumes the bold letters are contiguous from ABOLD; with ABOLD = 'A', bold(2) is 'C'.
        return (char) (ABOLD + i);
    }

    /**
     * Return the character array used to signal the end of a bold style.
     *
     * @return a charater array
     */
    public final char[] boldpostfix() {
        // Final and always the empty array, so no subclass can add bold markers.
        return zv;
    }

    /**
     * Return the character array used to signal the start of a bold style.
     *
     * @return a charater array
     */
    public final char[] boldprefix() {
        return zv;
    }

    /**
     * Format a double up to the precision decimals.
     *
     * @param x
     *            the double value to be formatted
     * @param precision
     *            the number of decimals
     * @param scientific
     *            the format styles scientific or plain
     * @return the formatted value
     */
    public final String formatDouble(final double x, final int precision,
            final boolean scientific) {

        final StringBuilder result = new StringBuilder();

        // Plain format
        if (!scientific) { // /////////////////////////////////////////// Plain
            // Integer part of the magnitude; the cast saturates, so magnitudes of 2^31 and above
            // print as 2147483647. declen is the fraction scaled by 10^precision and rounded, for
            // example 50 for 2.05 at precision 3.
            int illen = (int) Math.floor(Math.abs(x));
            // Convert decimals in x
            int declen = (int) Math.round(Math.abs((Math.abs(x) - illen)
                    * Math.pow(10, precision)));
            // Rounding carried into the integer part
            final int decmax = (int) Math.pow(10, precision);
            if (declen >= decmax) {
                illen++;
                declen -= decmax;
            }

            // Add sign
            if (x < 0) {
                // The sign is written separately because both parts are magnitudes. This keeps the
                // '-' for values like -0.5, whose integer part is 0.
                result.append('-');
            }

            // Append left side
            result.append(illen);

            // Append right side
            result.append('.');

            // Add padding
            int zeropadding = (declen == 0) ? 1 : (int) Math.floor(Math
                    .log(declen) / Math.log(10)) + 1;
            // Leading zeros restore the fraction's position. declen 50 has two digits, so at
            // precision 3 one zero is added and 2.05 prints as "2.050". A declen of 0 counts as
            // one digit, so 7.0 at precision 2 prints as "7.00".
            while (zeropadding++ < precision) {
                result.append(0);
            }

            // Append trimmed decimals
            result.append(declen);

        // Scientific format
        } else { // /////////////////////////////////////////// Science

            // Is x negative
            final boolean negative = x < 0;

            // Get double absolute
            final double abs = Math.abs(x);

            // Get exponent (e.g. 10^exp)
            final double exp = (abs == 0) ? 0 : Math.log(abs) / Math.log(10);

            // Exponent with and without decimals
            final boolean negativeExp = exp < 0;
            // The zero check avoids log(0), which is negative infinity, and gives 0 the exponent
            // 0. Negative logs are rounded up and positive ones down so the mantissa lands in [1,
            // 10). For 0.00123 the log is about -2.91, giving 3 and mantissa 1.23; for 12345 it is
            // about 4.09, giving 4 and mantissa 1.2345.
            final int expDecimals = negativeExp ? (int) Math.ceil(Math.abs(exp))
                    : (int) Math.floor(exp);

            // Double with exponent decimals
            final double fpart;
            if (negativeExp) {
                fpart = abs * Math.pow(10, expDecimals);
            } else {
                fpart = abs  / Math.pow(10, expDecimals);
            }

            // Truncate to precision
            int max = (int) Math.pow(10, precision);
            // The mantissa becomes an integer holding precision decimals: 1.2345 at precision 2
            // gives part 123 with max 100. part fits an int only while precision is at most 8.
            final int part = (int) Math.round(Math.abs(fpart * max));
            int exponent = expDecimals;
            // Rounding carried into a new digit
            if ((part / max) >= 10) {
                // Rounding can reach 10.00. For 9.996 at precision 2, part is 1000, so max grows
                // tenfold and the exponent moves one step, printing "1" with exponent 1. For
                // 0.9996 the step goes toward zero and the exponent becomes 0.
                max *= 10;
                exponent += negativeExp ? -1 : 1;
            }

            // Number of decimals and fraction
            final int decimal = part / max;
            // decimal is the single leading digit and fraction holds the remaining precision
            // digits: 123 with max 100 gives 1 and 23.
            final int fraction = part % max;

            // Add sign
            if (negative) {
                result.append('-');
            }

            // Append decimal part
            result.append(decimal);

            // Append fraction
            if (fraction > 0) {
                // Append right side
                result.append('.');

                // Add padding
                int zeropadding = (fraction == 0) ? 1 : (int) Math.floor(Math
                        .log(fraction) / Math.log(10)) + 1;
                // The fraction is written only when nonzero, so a whole mantissa has no decimal
                // point and 2000 prints as "2" plus exponent 3. Zeros are padded in front, so
                // fraction 5 at precision 2 is written "05".
                while (zeropadding++ < precision) {
                    result.append(0);
                }

                // Append trimmed fractions
                result.append(fraction);
            }

            // Add exponent
            if (exponent > 0) {

                // An exponent of 0 is left out entirely. exponent holds only the magnitude; its
                // sign comes from negativeExp and is written as SUPMINUS between EXP10 and the
                // digits.
                result.append(this.EXP10);

                if (negativeExp) {
                    result.append(this.SUPMINUS);
                }

                // The digits come from the subclass; with the ASCII mapping, 12345 at precision 2
                // reads "1.23E^4".
                result.append(supInteger(exponent));
            }
        }

        // Create and return
        return result.toString();
    }

    /**
     * Transform an integer to corresponding greek letter, starting from alpha.
     *
     * @param i
     *            the integer
     * @return the corresponding greek letter, starting from alpha
     */
    public final char greek(int i) {
        // Offsets of 17 and above are shifted by one, so ALPHA + 17 is never produced. With the
        // ASCII mapping, greek(16) is 'q' and greek(17) is 's'.
        return (char) (ALPHA + ((i < 17) ? i : i + 1));
    }

    /**
     * Return a subscript integer as a char array that can be directly inserted
     * into a string.
     *
     * @param i
     *            the integer
     * @return a subscript integer as a char array
     */
    public abstract char[] subInteger(final int i);

    /**
     * Transform an integer to corresponding subscript number, starting from
     * 0.
     *
     * @param i
     *            the integer
     * @return a subscript character
     */
    public final char subnum(int i) {
        // Assumes subscript digits are contiguous from SUB0. Only 0 to 9 give digits, since '0' +
        // 10 is ':' in the ASCII mapping.
        return (char) (SUB0 + i);
    }

    /**
     * Transform an integer to corresponding subscript greek letter, starting
     * from alpha.
     *
     * @param i
     *            the integer
     * @return the corresponding subscript greek letter, starting from alpha
     */
    public final char subgreek(int i) {
        // Counts from SUBALPHA with no skip, unlike greek, so the subscript letters must be
        // contiguous in the charset.
        return (char) (this.SUBALPHA + i);
    }

    /**
     * Return the character array used to signal the end of a subscript style.
     *
     * @return a charater array
     */
    public final char[] subpostfix() {
        // Like every prefix and postfix here, this is final and always empty, so subscript output
        // depends on the subscript characters alone.
        return zv;
    }

    /**
     * Return the character array used to signal the start of a subscript style.
     *
     * @return a charater array
     */
    public final char[] subprefix() {
        return zv;
    }

    /**
     * Transform an integer to corresponding superscript letter, starting
     * from A.
     *
     * @param i
     *            the integer
     * @return a superscript character
     */
    public final char supalpha(int i) {
        // Letters are assumed contiguous from SUPA, with i running from 0 for A to 25 for Z.
        return (char) (SUPA + i);
    }

    /**
     * Return a superscript integer as a char array that can be directly
     * inserted into a string.
     *
     * @param i
     *            the integer
     * @return a superscript integer as a char array
     */
    public abstract char[] supInteger(final int i);

    /**
     * Transform an integer to corresponding superscript number, starting from
     * 0.
     *
     * @param i
     *            the integer
     * @return a superscript character
     */
    public final char supnum(int i) {
        // Same rule as subnum, counting from SUP0.
        return (char) (SUP0 + i);
    }

    /**
     * Transform an integer to corresponding superscript greek letter, starting
     * from alpha.
     *
     * @param i
     *            the integer
     * @return the corresponding superscript greek letter, starting from alpha
     */
    public final char supgreek(int i) {
        // Same rule as subgreek, counting from SUPALPHA.
        return (char) (this.SUPALPHA + i);
    }

    /**
     * Return the character array used to signal the end of a superscript style.
     *
     * @return a charater array
     */
    public final char[] suppostfix() {
        return zv;
    }

    /**
     * Return the character array used to signal the start of a superscript.
     *
     * @return a charater array
     */
    public final char[] supprefix() {
        return zv;
    }
}
