/*
 * Supplies the character codes a Charset needs for labels. The constructor assigns the inherited
 * fields for sub- and superscript digits, signs and letters, Greek letters, calligraphic and
 * double-struck capitals and math symbols, some as plain code points and some through allocator.
 * subInteger and supInteger turn an int into a char array as long as its decimal text, mapping
 * each digit onto the SUB0 or SUP0 base and the sign onto SUBMINUS or SUPMINUS. The shared charset
 * instance is built once when the class loads, so every field is set before any conversion runs.
 */
package se.melsanor.stratigraph.core.util;

/**
 * <code>SGFontCharset</code> assigns the displayable characters used for labels
 * and converts integers to sub- and superscript digits.
 * 
 */
public final class SGFontCharset extends Charset
{
  /**
   * Convenience function (so that a static object of this class need not to be added to every class).
   */
  static final public SGFontCharset charset = new SGFontCharset();

  /*
   * ********************************************************************************************************
   *  MEMBER FUNCTIONS (of Charset)
   * ********************************************************************************************************
   */
  public SGFontCharset(){
    ABOLD = 0xf000;
    // SUB0 and SUP0 act as bases rather than single glyphs: digit d is produced as base + d, so
    // the nine code points after each base must hold digits 1 to 9 in order.
    SUB0 = 0x2080; SUP0 = 0x2070; SUPELL = 0x1d4b; SUBELL = 0x2160;
    SUPTIMES = 0x2062; SUPMINUS = 0x207b; SUBMINUS = 0x208b;
    SUPPLUS = 0x207a; SUBPLUS = 0x208a;
    SUPCOMMA = 0x207c; SUBCOMMA = 0x212c;
    SUPPERIOD = 0x207e; SUBPERIOD = 0x212c;
    SUPINVERSE = 0x1d88; SUBINVERSE = 0x20b8;
    /*
     *  lowercase
     */
    SUBA = 0x2090; SUBB = 0x2162; SUBC = 0x2163; SUBD = 0x2164; SUBE = 0x2091;
    SUBF = 0x2166; SUBG = 0x2167; SUBH = 0x2095; SUBI = 0x1D62; SUBJ = 0x2C7C;
    SUBK = 0x2096; SUBL = 0x2097; SUBM = 0x2098; SUBN = 0x2099; SUBO = 0x2092;
    SUBP = 0x209a; SUBQ = 0x2171; SUBR = 0x1D63; SUBS = 0x209b; SUBT = 0x209c;
    SUBU = 0x2175; SUBV = 0x2C7D; SUBW = 0x2177; SUBX = 0x2093; SUBY = 0x2179;
    SUBZ = 0x217a;

    SUPA = 0x1D43; SUPB = 0x1D47; SUPC = 0x1D44; SUPD = 0x1D48; SUPE = 0x1D49;
    SUPF = 0x1D4C; SUPG = 0x1D4D; SUPH = 0x1D45; SUPI = 0x1D4E; SUPJ = 0x1D46;
    SUPK = 0x1D4F; SUPL = 0x1D4A; SUPM = 0x1D50; SUPN = 0x1D51; SUPO = 0x1D52;
    SUPP = 0x1D56; SUPQ = 0x1D53; SUPR = 0x1D54; SUPS = 0x1D55; SUPT = 0x1D57;
    SUPU = 0x1D58; SUPV = 0x1D5B; SUPW = 0x1D59; SUPX = 0x1D5C; SUPY = 0x1D5D;
    SUPZ = 0x1D5E;
    /*
     * lowercase greek
     */
    ALPHA = 0x03B1; BETA      = 0x03B2; GAMMA   = 0x03B3; DELTA       = 0x03B4;
    EPSILON = 0x03B5; ZETA    = 0x03B6; ETA     = 0x03B7; THETA       = 0x03B8;
    IOTA = 0x03B9; KAPPA      = 0x03BA; LAMBDA  = 0x03BB; MU          = 0x03BC;
    NU = 0x03BD; XI           = 0x03BE; OMIKRON = 0x03BF; PI          = 0x03C0;
    RHO = 0x03C1; SIGMA       = 0x03C3; TAU     = 0x03C4; UPSILON     = 0x03C5;
    PHI = 0x03C6; CHI         = 0x03C7; PSI     = 0x03C8; OMEGA       = 0x03C9;
    /*
     * subscript lower greek (explicit)
     */
    SUBALPHA = 0x1D70; SUBBETA = 0x1D71; SUBGAMMA = 0x1D72; SUBDELTA = 0x1D73;
    SUBEPSILON = 0x1D74; SUBZETA = 0x1D75; SUBETA = 0x1D76; SUBTHETA = 0x1D77;
    SUBIOTA = 0x1D78; SUBKAPPA = 0x1D79; SUBLAMBDA = 0x1D7A; SUBMU = 0x1D7B;
    SUBNU = 0x1D7C; SUBXI = 0x1D7D; SUBOMIKRON = 0x1D7E; SUBPI = 0x1D7F;
    SUBRHO = 0x1D80; SUBSIGMA = 0x1D81; SUBTAU = 0x1D82; SUBUPSILON = 0x1D83;
    SUBPHI = 0x1D84; SUBCHI = 0x1D85; SUBPSI = 0x1D86; SUBOMEGA = 0x1D87;

    /*
     * superscript lower greek (explicit) 
     */
    SUPALPHA = 0x20a0; SUPBETA = 0x20a1; SUPGAMMA = 0x20a2; SUPDELTA = 0x20a3;
    SUPEPSILON = 0x20a4; SUPZETA = 0x20a5; SUPETA = 0x20a6; SUPTHETA = 0x20a7;
    SUPIOTA = 0x20a8; SUPKAPPA = 0x20a9; SUPLAMBDA = 0x20aa; SUPMU = 0x20ab;
    SUPNU = 0x20ac; SUPXI = 0x20ad; SUPOMIKRON = 0x20ae; SUPPI = 0x20af;
    SUPRHO = 0x20b0; SUPSIGMA = 0x20b1; SUPTAU = 0x20b2; SUPUPSILON = 0x20b3;
    SUPPHI = 0x20b4; SUPCHI = 0x20b5; SUPPSI = 0x20b6; SUPOMEGA = 0x20b7;
    /*
     * calligraphic upper
     */
    CALA = allocator(0xf0D0); CALB = allocator(0xf0D1); CALC = allocator(0xf0D2);
    CALD = allocator(0xf0D3); CALE = allocator(0xf0D4); CALF = allocator(0xf0D5);
    CALG = allocator(0xf0D6); CALH = allocator(0xf0D7); CALI = allocator(0xf0D8);
    CALJ = allocator(0xf0D9); CALK = allocator(0xf0Da); CALL = allocator(0xf0Db);
    CALM = allocator(0xf0Dc); CALN = allocator(0xf0Dd); CALO = allocator(0xf0De);
    CALP = allocator(0xf0Df); CALQ = allocator(0xf0E0); CALR = allocator(0xf0E1);
    CALS = allocator(0xf0E2); CALT = allocator(0xf0E3); CALU = allocator(0xf0E4);
    CALV = allocator(0xf0E5); CALW = allocator(0xf0E6); CALX = allocator(0xf0E7);
    CALY = allocator(0xf0E8); CALZ = allocator(0xf0E9);
    /*
     * double-struck
     */
    BBN = allocator(0xf045); BBC = allocator(0xf03a); BBR = allocator(0xf049);
    BBZ = allocator(0xf051); BBK = allocator(0xf042);

    /*
     *  graphemes (the following are directly from UNICODE)
     */
    ELL = 0x2113; CDOT = 0x00b7;
    NAN = allocator('N','a','N'); EXP10 = allocator('*','1','0');
    INF = allocator(0x221e); LTLIGATURE = allocator(0x224e); OPLUS = allocator(0x2295);
    OMULTIPLY = allocator(0x2297);
    ARROW = allocator(0x2192);
    TRANSPOSE = 0x1d40;
    TRANSPOSEZW = allocator(0x1d41);
    BULLET = allocator(0x2022); MIDDOT = allocator(0x00b7); XDOT = allocator(0x224c);
    YDOT = allocator(0x224d); XDDOT = allocator(0x224a); YDDOT = allocator(0x224b);
    // 183 is decimal and equals 0x00b7, the same value given to CDOT and MIDDOT.
    MULTIPLY = allocator(183);  // multiplication or combinatoric
    APPROXEQ = allocator(0x2245); EQVIVALENT = allocator(0x2261);
    LESSMUCH = allocator(0x226a); GREATERMUCH = allocator(0x226b);
    NOTEQUAL = allocator(0x2260); LESSEQUAL = allocator(0x2264);
    GREATEREQUAL = allocator(0x2265); UNION = allocator(0x222a); ELEMENT = allocator(0x2208);
    ANGBRACKETR = allocator(0x2329);
    ANGBRACKETL = allocator(0x232a);
  }

  /**
   * Converts in place: the decimal text of i is rewritten character by character, so the result
   * has exactly as many chars as that text.
   */
  @Override
  public char[] subInteger(final int i){
    // Example: i = -305 gives "-305"; '-' becomes SUBMINUS and 3, 0, 5 become SUB0 + 3, SUB0, SUB0
    // + 5. Integer.MIN_VALUE works too, as its text is only '-' and digits.
    final char[] digits = Integer.toString(i).toCharArray();
    for(int n = 0; n < digits.length; n++){
      // The cast keeps the low 16 bits, which leaves SUB0 + 0..9 and SUBMINUS unchanged because
      // all are below 0x10000.
      digits[n] = (char)(digits[n] == '-' ? SUBMINUS : SUB0 + Character.digit(digits[n], 10));
    }
    return digits;
  }
  @Override
  public char[] supInteger(final int i){
    final char[] digits = Integer.toString(i).toCharArray();
    for(int n = 0; n < digits.length; n++){
      // Character.toChars writes the code point at index n; for values below 0x10000, such as SUP0
      // + 9 or SUPMINUS here, it fills exactly one slot, so the array keeps its length.
      Character.toChars(digits[n] == '-' ? SUPMINUS : Character.digit(digits[n], 10) + SUP0, digits, n);
    }
    return digits;
  }
}
