package se.melsanor.stratigraph.core.util;

/**
 * Character mapping that represents all symbols using plain ASCII characters.
 *
 */
public final class ASCIICharset extends Charset {

    /** A shared instance. **/
    public static final ASCIICharset charset = new ASCIICharset();

    /**
     * Assign the ASCII representation of every symbol.
     */
    public ASCIICharset() {
        // The greek fields get the consecutive letters 'a' to 'x', so offsets counted from ALPHA
        // stay inside the lowercase run. Several fields share one character. SUB0 and SUP0 are
        // both '0', and OMEGA, SUPTIMES, XDOT and MULTIPLY all write 'x', so text written with
        // this charset cannot be mapped back to a symbol. Fields not assigned here keep the
        // default char value. Fields are public and mutable, so a change to the shared instance is
        // seen by every user of it.
        super();

        // Base character for bold letters
        ABOLD = 'A';

        // Subscript 0
        SUB0 = '0';

        // Superscript 0
        SUP0 = '0';

        // Variable name for greek letter 'alpha'
        ALPHA = 'a';

        // Variable name for greek letter 'beta/sharfos'
        BETA = 'b';

        // Variable name for greek letter 'gamma'
        GAMMA = 'c';

        // Variable name for greek letter 'delta'
        DELTA = 'd';

        // Variable name for greek letter 'epsilon'
        EPSILON = 'e';

        // Variable name for greek letter 'zeta'
        ZETA = 'f';

        // Variable name for greek letter 'eta'
        ETA = 'g';

        // Variable name for greek letter 'theta'
        THETA = 'h';

        // Variable name for greek letter 'iota'
        IOTA = 'i';

        // Variable name for greek letter 'kappa'
        KAPPA = 'j';

        // Variable name for greek letter 'lambda'
        LAMBDA = 'k';

        // Variable name for greek letter 'mu'
        MU = 'l';

        // Variable name for greek letter 'nu'
        NU = 'm';

        // Variable name for greek letter 'xi'
        XI = 'n';

        // Variable name for greek letter 'omikron'
        OMIKRON = 'o';

        // Variable name for greek letter 'pi'
        PI = 'p';

        // Variable name for greek letter 'rho'
        RHO = 'q';

        // Variable name for greek letter 'sigma'
        SIGMA = 'r';

        // Variable name for greek letter 'tau'
        TAU = 's';

        // Variable name for greek letter 'upsilon'
        UPSILON = 't';

        // Variable name for greek letter 'phi'
        PHI = 'u';

        // Variable name for greek letter 'chi'
        CHI = 'v';

        // Variable name for greek letter 'psi'
        PSI = 'w';

        // Variable name for greek letter 'omega'
        OMEGA = 'x';

        // Superscript times sign
        SUPTIMES = 'x';

        // Superscript minus sign
        SUPMINUS = '-';

        // Script variable name 'J'
        CALJ = allocator('J');

        // Script variable name 'L'
        CALL = allocator('L');

        // Script variable name 'N'
        CALN = allocator('N');

        // Script variable name 'R'
        CALR = allocator('R');

        // Script variable name 'Z'
        CALZ = allocator('Z');

        // Script variable name 'O'
        CALO = allocator('O');

        // Script variable name 'B'
        CALB = allocator('B');

        // Double struck 'N'
        BBN = allocator('N');

        // Double struck 'C'
        BBC = allocator('C');

        // Double struck 'R'
        BBR = allocator('R');

        // Double struck 'Z'
        BBZ = allocator('Z');

        // Double struck 'K'
        BBK = allocator('K');

        // Centered dot glyph
        CDOT = '*';

        // Not a number name symbol
        NAN = allocator('N', 'a', 'N');

        // 10 exponent symbol
        EXP10 = allocator('E');

        // Infinity sign
        INF = allocator('i', 'n', 'f');

        // Less than character misc
        LTLIGATURE = allocator('L', 'T');

        // Circled plus
        OPLUS = allocator('+');

        // Circled times
        OMULTIPLY = allocator('x');

        // Arrow
        ARROW = allocator('-', '>');

        // Transpose symbol
        TRANSPOSE = 'T';

        // Transpose ascii symbol
        TRANSPOSEZW = allocator('T');

        // Midpoint character
        MIDDOT = allocator('*');

        // Dot above variable character
        XDOT = allocator('x');

        // Dot above variable character
        YDOT = allocator('y');

        // Multiplication Sign
        MULTIPLY = allocator('x');

        // Approximately equal to
        APPROXEQ = allocator('=');

        // Identical To
        EQVIVALENT = allocator('=');

        // Much less than
        LESSMUCH = allocator('<', '<');

        // Not equal to
        NOTEQUAL = allocator('<', '>');

        // Less than or equal to
        LESSEQUAL = allocator('<', '=');

        // Greater than or equal to
        GREATEREQUAL = allocator('>', '=');

        // Set union
        UNION = allocator('U');

        // Element of characters
        ELEMENT = allocator('i', 'n');

        // Angle bracket right
        ANGBRACKETR = allocator('(');

        // Angle bracket left
        ANGBRACKETL = allocator(')');
    }

    /**
     * A subscript integer is an underscore followed by the decimal digits, sign included:
     * subInteger(12) gives "_12" and subInteger(-3) gives "_-3". A new array is built on every
     * call.
     */
    @Override
    public char[] subInteger(int i) {
        final char[] number = Integer.toString(i).toCharArray();
        final char[] result = new char[number.length + 1];
        System.arraycopy(number, 0, result, 1, number.length);
        result[0] = '_';
        return result;
    }

    /**
     * Reuses the subscript form and swaps the leading '_' for '^', so supInteger(4) gives "^4".
     * Overwriting slot 0 relies on subInteger returning a fresh array each time.
     */
    @Override
    public char[] supInteger(int i) {
        final char[] result = subInteger(i);
        result[0] = '^';
        return result;
    }
}
