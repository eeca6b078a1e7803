/*
 * Describes the Jordan block structure of one eigenvalue of a square matrix over a field. Block
 * counts are held in the inherited cumulative coinTable, where entry k-1 counts the blocks of size
 * at least k, together with an optional Eigenvalue and a subspace index. The constructors and the
 * strata-aware clone decide whether the eigenvalue survives: orbits keep it, and other strata
 * reset or drop it. From coinTable the class derives the matrix size, the Jordan codimension and
 * the Segre blocks, and it renders four text notations that label the eigenvalue through
 * createEigenvalueString when no concrete finite value is shown. XML reading and writing extend
 * the base node with an optional eigenvalue child.
 */
package se.melsanor.stratigraph.core.structure;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Eigenvalue;
import se.melsanor.stratigraph.core.util.Text;

/**
 * Specialization of {@link BlockIndices} for matrices over a field.
 * Contains the additional information index and an {@link Eigenvalue} 
 * to define the Jordan normal form.
 */
public final class RegularIndices extends BlockIndices<RegularIndices>{
	
	/**
	 * Creates a string containing the proper parameter name for
	 * the n'th subspace.
	 */
	public static final String createEigenvalueString(Charset charset, boolean greek, int n){
		StringBuilder result = new StringBuilder();
		// For the Greek alphabet, positions past the fourth are shifted by one so the fifth letter
		// is never produced; e.g. n=5 becomes 6 and uses charset.greek(5).
		if (greek && n > 4){
			n++; //skip the fifth letter
		}
		// Beyond 24 the letters cycle and get a subscript cycle number: n=30 with greek becomes
		// 31, giving charset.greek(6) with subscript 2.
		if (greek && n > 24){
			result.append(charset.greek((n-1)%24));
			result.append(charset.subInteger((n-1)/24+1));
		}
		else if (greek){
			result.append(charset.greek(n-1));
		}
		else {
			// Non-Greek labels are MU with n as its subscript, and n is used unchanged, so n=3
			// gives MU followed by subscript 3.
			result.append(charset.MU);
			result.append(charset.subInteger(n));
		}
		return result.toString();
	}

	/**
	 * Renders an eigenvalue as text. Used internally. 
	 */
	private static Text toMathString(Eigenvalue eigenvalue, Charset charset, double resolution){
		// Builds up to three words: the real part, a sign, and the imaginary part with suffix i.
		// The real part is shown whenever it is non-zero or the value is purely real, so a zero
		// eigenvalue still yields a word.
		boolean isRealNonZero = eigenvalue.real() != 0;
		boolean isImaginaryNonZero = eigenvalue.imag() != 0;
		boolean isRealNegative = eigenvalue.real() < 0;
		boolean isImaginaryNegative = eigenvalue.imag() < 0;
		Text result = new Text(2);
		if (eigenvalue.isInfinite()){
			result.addWord(charset.INF);
		}
		else {
			if (isRealNonZero || !isImaginaryNonZero){
				StringBuilder leftSide = new StringBuilder();
				// Magnitudes under resolution are written as EPSILON, keeping the minus sign of a
				// negative real part.
				if (Math.abs(eigenvalue.real()) < resolution){ //below resolution
					if (isRealNegative){
						leftSide.append('-');
					}
					leftSide.append(charset.EPSILON);
				}
				else {
					leftSide.append(charset.formatDouble(eigenvalue.real(), 3, true));
				}
				result.addWord(leftSide.toString());
			}
			if (isImaginaryNonZero){
				StringBuilder rightSide = new StringBuilder();
				// The sign of the imaginary part is its own word. A '+' appears only when a real
				// part precedes it, so a purely imaginary value renders as just the imaginary
				// word.
				if (isImaginaryNegative){
					result.addWord(new char[]{'-'});
				}
				if (!isImaginaryNegative && isRealNonZero){
					result.addWord(new char[]{'+'});
				}
				if (Math.abs(eigenvalue.imag()) < resolution){ //below resolution
					rightSide.append(charset.EPSILON);
				}
				else {
					// The magnitude is printed because the sign was already emitted as a separate
					// word.
					rightSide.append(charset.formatDouble(Math.abs(eigenvalue.imag()),3, true));
				}
				rightSide.append('i');
				result.addWord(rightSide.toString());
			}
		}
		return result;
	}
	
	/**
	 * Null means no eigenvalue is attached. compareTo treats a NaN eigenvalue like null, and the
	 * parse methods fall back to a generated label when there is no finite value.
	 */
	private Eigenvalue eigenvalue = null;
	
	/**
	 * Subspace number used in labels. 0 means unset, in which case toMathString uses the subspace
	 * passed by the caller.
	 */
	private int index = 0;
	
	/**
	 * Creates new empty RegularIndices without an eigenvalue.
	 */
	public RegularIndices()
	{
		// Delegates through the varargs constructor, so the result has an empty coinTable and a
		// null eigenvalue.
		this(new int []{});
	}
	
	/**
	 * Creates new RegularIndices with eigenvalue e and the nilpotencyIndices passed.
	 */
	public RegularIndices(Eigenvalue e, int ... indices) throws BlockIndicesException 
	{
		super(indices);
		// A null e skips the null-indices check, so an instance without an eigenvalue accepts
		// whatever indices super accepts.
		if (e != null)
		{
			if (indices == null)
			{
				throw new BlockIndicesException("Indices cannot be null when an eigenvalue is specified.");
			}
			else
			{
				// Stores a new Eigenvalue built from e rather than the caller's object.
				eigenvalue = new Eigenvalue(e);
			}
		}
	}
	
	public RegularIndices(int index, Eigenvalue e, int ... indices) throws BlockIndicesException{
		this(e, indices);
		this.index = index;
	}
	
	/**
	 * Creates new RegularIndices without an eigenvalue and the nilpotencyIndices passed.
	 */
	public RegularIndices(int ... indices) throws BlockIndicesException 
	{
		this(null, indices);
	}
	
	/**
	 * Creates new RegularIndices representing an infinite eigenvalue.
	 */
	public RegularIndices(InfiniteIndices b) throws BlockIndicesException
	{
		// Reuses the block table of the infinite indices and marks the eigenvalue as infinite,
		// which the parse methods render with the N, CALN or INF symbols.
		super(b.coinTable);
		eigenvalue = Eigenvalue.infinite();
	}
	
	/**
	 * Creates a clone; the eigenvalue is copied for orbits and
	 * replaced by a default one otherwise, if the original has one.
	 */
	RegularIndices(RegularIndices old, Strata strata) throws BlockIndicesException{
		super(old.coinTable);
		// The index is kept whatever the strata.
		index = old.index;
		if (old.eigenvalue != null){
			if (strata.isOrbit()){
				setEigenvalue(new Eigenvalue(old.eigenvalue));
			}
			else {
				setEigenvalue(new Eigenvalue());
			}
		}
	}

	/**
	 * Afterwards compareTo and the parse methods treat this instance as having no eigenvalue.
	 */
	public final void clearEigenvalue(){
		eigenvalue = null;
	}
	
	/**
	 * Creates and returns a copy of this RegularIndices.
	 */
	public RegularIndices clone(Strata strata){
		return new RegularIndices(this, strata);
	}
	
	/**
	 * Creates and returns a copy of this RegularIndices.
	 */
	@Override
	public RegularIndices clone(){
		// A plain clone uses ORBIT, so the eigenvalue is carried over as a new Eigenvalue built
		// from the old one.
		return new RegularIndices(this, Strata.ORBIT);
	}

	/**
	 * Computes the codimension of these Jordan indices.
	 */
	public final int codJordan(){
		// Walks block sizes from largest to smallest. Each block gets the odd weight 2k-1, where k
		// is its rank in that order, times its size. For coinTable {3,1} (Segre 2 1 1) this gives
		// 1*2 + 3*1 + 5*1 = 10.
		int cod = 0;
		int fromIndex = 0;
		int toIndex = coinTable.length+1;
		while (toIndex > 1){
			int leftBound = fromIndex;
			// fromIndex becomes the count of blocks of size at least toIndex-1. So
			// fromIndex-leftBound blocks have exactly that size, and all earlier ones were larger.
			fromIndex = 0+coinTable[toIndex-2];
			for (int i = fromIndex - leftBound; i > 0; i--){
				// As i counts down, 1+fromIndex-i runs over the ranks leftBound+1 through
				// fromIndex of these blocks.
				cod += (2*(1+fromIndex-i)-1)*(toIndex-1);
			}
			toIndex--;
		}
		return cod;
	}
	
	/**
	 * Orders RegularIndices by eigenvalue, then by block structure.
	 */
	public int compareTo(RegularIndices b){
		// A NaN eigenvalue counts as absent. Two absent values sort by index, then by block
		// structure. Infinite sorts before absent, absent before finite, and infinite before
		// finite. Two finite values sort by Eigenvalue order, then by block structure.
		boolean nullThis = eigenvalue == null || eigenvalue.isNaN();
		boolean nullOther = b.eigenvalue == null || b.eigenvalue.isNaN();
		if (nullThis && nullOther){
			int result = index - b.index;
			if (result != 0){
				return result;
			}
			else {
				return super.compareTo(b);
			}
		}
		// These infinite checks must come before the plain null tests below, otherwise an absent
		// value would sort before an infinite one.
		if (nullThis && b.eigenvalue.isInfinite()){ //b before
			return 1;
		}
		else if (nullOther && eigenvalue.isInfinite()){
			return -1;
		}
		if (nullThis && !nullOther){
			return -1;
		}
		else if (!nullThis && nullOther){
			return 1;
		}
		if (eigenvalue.isInfinite() && !b.eigenvalue.isInfinite()){
			return -1;
		}
		if (!eigenvalue.isInfinite() && b.eigenvalue.isInfinite()){
			return 1;
		}
		int eigenvalueOrder = eigenvalue.compareTo(b.eigenvalue);
		if (eigenvalueOrder == 0){
			return super.compareTo(b);
		}
		else {
			return eigenvalueOrder;
		}
	}

	public boolean equals(Object o){
		// Only adds a type check to super.equals; this method itself compares neither eigenvalue
		// nor index, although hashCodeSupplement does use the eigenvalue.
		if (o instanceof RegularIndices && super.equals(o)){
			return true;
		}
		else {
			return false;
		}
	}
	
    protected void finalize() throws Throwable
    {
    	eigenvalue = null;
		super.finalize();
    }
    
	/**
	 * Returns the eigenvalue
	 */
	public final Eigenvalue getEigenvalue()
	{
		return eigenvalue;
	}
	
	/**
	 * Gets the index.
	 */
	public final int getIndex(){
		return index;
	}

	@Override
	public int []getSegreBlocks(int shift){
		// Segre blocks are derived here from the Weyr blocks for the given shift rather than from
		// coinTable directly.
		return segreBlocks(getWeyrBlocks(shift),0);
	}

	@Override
	public int []getSegreBlocks(){
		return segreBlocks(coinTable,0);
	}

	@Override
	public final MatrixSize getSize()
	{
		// The matrix is square, with side equal to the sum of all block sizes.
		int size = totalBlockSize();
		return new MatrixSize(size, size);
	}
	
	@Override
	public String getXMLNodeName(){
		return "J";
	}
	
	@Override
	protected int hashCodeSupplement(){
		// Falls back to a fixed constant when no eigenvalue is set.
		return eigenvalue != null ? eigenvalue.hashCode() : 461;
	}
	
	@Override
	protected RegularIndices newInstance(int []nilpotencyIndices, Strata strata, BlockIndices<?> b)
	{
		// The extra BlockIndices argument is ignored.
		return newInstance(nilpotencyIndices, strata);
	}
	
	@Override
	protected RegularIndices newInstance(int []nilpotencyIndices, Strata strata)
	{
		RegularIndices result;
		// Only orbits carry index and eigenvalue over; other strata get a bare instance with index
		// 0 and no eigenvalue.
		if (strata.isOrbit()){
			result = new RegularIndices(index, eigenvalue, nilpotencyIndices);
		}
		else {
			result = new RegularIndices(nilpotencyIndices);
		}
		return result;
	}
	
	/**
	 * Creates the block structure text.
	 */
	private Text parseBlkstr(Charset charset, ParamNotation paramNotation, int subspace){
		// Emits one word per distinct block size, largest first. Each word is an optional
		// multiplicity, then J or N with the size as subscript, then a parenthesized label when
		// the eigenvalue is not infinite. For coinTable {3,1} this gives J with subscript 2, then
		// 2J with subscript 1.
		Text result = new Text(Math.max(0, 2*getRows()-1));
		StringBuilder temp = new StringBuilder();
		boolean beginning = true;
		int x1 = 0;
		int x0 = 0;
		for (int i = coinTable.length; i > 0; i--){
			x0 = x1;
			// x1-x0 is the number of blocks of exactly size i; sizes with no blocks are skipped.
			x1 = coinTable[i-1];
			if (x1 > x0){
				// The previous term is flushed only when a new one starts, and the last is added
				// after the loop, so an empty coinTable still yields one empty word.
				if (!beginning){
					result.addWord(temp.toString());
					temp = new StringBuilder();
				}
				if (x1-x0 > 1){
					temp.append(x1-x0);
				}
				if (eigenvalue != null && eigenvalue.isInfinite()){
					temp.append('N');
					temp.append(charset.subInteger(i));
				}
				else {
					temp.append('J');
					temp.append(charset.subInteger(i));
					temp.append('(');
					// EIGENVALUE and PARAMETER print a concrete finite eigenvalue and otherwise
					// fall back to the MU label. MU and GREEK always use the generated label. The
					// other parse methods repeat this choice.
					switch (paramNotation){
						case EIGENVALUE:
						case PARAMETER:
							if (eigenvalue != null && eigenvalue.isFinite()){
								temp.append(eigenvalue.toString());
							}
							else {
								temp.append(createEigenvalueString(charset,false,subspace));
							}
							break;
						case MU:
							temp.append(createEigenvalueString(charset,false,subspace));
							break;
						case GREEK:
							temp.append(createEigenvalueString(charset,true,subspace));
							break;
					}
					temp.append(')');
				}
				beginning = false;
			}
		}
		result.addWord(temp.toString());
		return result;
	}
	
	/* (non-Javadoc)
	 * @see se.melsanor.stratigraph.core.structure.BlockIndices#parseBlkstr(se.melsanor.stratigraph.core.util.Charset)
	 */
	@Override
	protected Text parseBlkstr(Charset charset){
		// Uses MU notation and this instance's own index, so an unset index gives MU with
		// subscript 0.
		return parseBlkstr(charset,ParamNotation.MU,index);
	}
	
	/**
	 * Creates the Segre text matrix.
	 */
	private Text parseSegre(Charset charset, ParamNotation paramNotation, int subspace){
		Text result = new Text(1);
		StringBuilder temp = new StringBuilder();
		int x1 = 0;
		int x0 = 0;
		// With an empty coinTable the single word is empty.
		if (coinTable.length > 0){
			if (eigenvalue != null && eigenvalue.isInfinite()){
				temp.append(charset.CALN);
			}
			else {
				temp.append(charset.CALJ);
				temp.append('(');
				switch (paramNotation){
					case EIGENVALUE:
					case PARAMETER:
						if (eigenvalue != null && eigenvalue.isFinite()){
							temp.append(eigenvalue.toString());
						}
						else {
							temp.append(createEigenvalueString(charset,false,subspace));
						}
						break;
					case MU:
						temp.append(createEigenvalueString(charset,false,subspace));
						break;
					case GREEK:
						temp.append(createEigenvalueString(charset,true,subspace));
						break;
				}
				temp.append(')');
			}
			temp.append(":(");
			// Repeats each size once per block, largest first: coinTable {3,1} gives (2 1 1).
			for (int i = coinTable.length; i > 0; i--){
				x0 = x1;
				x1 = coinTable[i-1];
				for (int j = x0; j < x1; j++){
					temp.append(i);
					temp.append(' ');
				}
			}
			// Drops the trailing space after the last size.
			temp.deleteCharAt(temp.length()-1);
			temp.append(")");
		}
		result.addWord(temp.toString());
		return result;
	}
	
	/* (non-Javadoc)
	 * @see se.melsanor.stratigraph.core.structure.BlockIndices#parseSegre(se.melsanor.stratigraph.core.util.Charset)
	 */
	@Override
	protected Text parseSegre(Charset charset){
		return parseSegre(charset, ParamNotation.MU, index);
	}
	
	private Text parseInvariants(Charset charset, ParamNotation paramNotation, int subspace){
		Text result = new Text(1);
		StringBuilder temp = new StringBuilder();
		int x1 = 0;
		int x0 = 0;
		if (coinTable.length > 0){
			if (eigenvalue != null && eigenvalue.isInfinite()){
				// Infinite eigenvalues get h(INF) here instead of a DELTA label. The size list
				// that follows matches the Segre one.
				temp.append("h("+new String(charset.INF)+")");
			}
			else {
				temp.append(charset.DELTA+"(");
				switch (paramNotation){
					case EIGENVALUE:
					case PARAMETER:
						if (eigenvalue != null && eigenvalue.isFinite()){
							temp.append(eigenvalue.toString());
						}
						else {
							temp.append(createEigenvalueString(charset,false,subspace));
						}
						break;
					case MU:
						temp.append(createEigenvalueString(charset,false,subspace));
						break;
					case GREEK:
						temp.append(createEigenvalueString(charset,true,subspace));
						break;
				}
				temp.append(')');
			}
			temp.append(":(");
			for (int i = coinTable.length; i > 0; i--){
				x0 = x1;
				x1 = coinTable[i-1];
				for (int j = x0; j < x1; j++){
					temp.append(i);
					temp.append(' ');
				}
			}
			temp.deleteCharAt(temp.length()-1);
			temp.append(")");
		}
		result.addWord(temp.toString());
		return result;	
	}
	
	/* (non-Javadoc)
	 * @see se.melsanor.stratigraph.core.structure.BlockIndices#parseInvariants(se.melsanor.stratigraph.core.util.Charset)
	 */
	@Override
	protected Text parseInvariants(Charset charset){
		return parseInvariants(charset, ParamNotation.MU, index);
	}
	
	/**
	 * Creates the WeyrChar text matrix.
	 */
	private Text parseWeyr(Charset charset, ParamNotation paramNotation, int subspace){
		Text result = new Text(1);
		StringBuilder temp = new StringBuilder();
		if (coinTable.length != 0){
			if (eigenvalue != null && eigenvalue.isInfinite()){
				temp.append(charset.CALN);
			}
			else {
				temp.append(charset.CALJ);
				temp.append('(');
				switch (paramNotation){
					case EIGENVALUE:
					case PARAMETER:
						if (eigenvalue != null && eigenvalue.isFinite()){
							temp.append(eigenvalue.toString());
						}
						else {
							temp.append(createEigenvalueString(charset,false,subspace));
						}
						break;
					case MU:
						temp.append(createEigenvalueString(charset,false,subspace));
						break;
					case GREEK:
						temp.append(createEigenvalueString(charset,true,subspace));
						break;
				}
				temp.append(')');
			}
			temp.append(":(");
			// Weyr form prints coinTable as stored: {3,1} gives (3 1).
			for (int i = 0; i < coinTable.length; i++){
				temp.append(coinTable[i]);
				temp.append(' ');
			}
			temp.deleteCharAt(temp.length()-1);
			temp.append(")");
		}
		result.addWord(temp.toString());
		return result;
	}
	
	/* (non-Javadoc)
	 * @see se.melsanor.stratigraph.core.structure.BlockIndices#parseWeyr(se.melsanor.stratigraph.core.util.Charset)
	 */
	@Override
	protected Text parseWeyr(Charset charset){
		return parseWeyr(charset, ParamNotation.MU, index);
	}
	
	@Override
	public RegularIndices parseXMLNode(Element element, SGXGraphReader reader) throws SGXException{
		super.parseXMLNode(element, reader);
		// An absent eigenvalue element leaves any existing eigenvalue untouched. The index is
		// neither read here nor written by toXMLNode.
		if (reader.hasElement(element, "eigenvalue")){
			eigenvalue = new Eigenvalue();
			eigenvalue.parseXMLNode(reader.getElement(element, "eigenvalue"), reader);
		}
		return this;
	}
	
	/**
	 * Sets the eigenvalue
	 */
	public final void setEigenvalue(Eigenvalue eigenvalue){
		// Stores the given object itself, unlike the constructors, which build a new Eigenvalue.
		this.eigenvalue = eigenvalue;
	}
	
	/**
	 * Sets the index.
	 */
	public final void setIndex(int index){
		this.index = index;
	}
	
	@Override
	public final Text toMathString(Charset charset, Notation notation, ParamNotation paramNotation){
		return toMathString(charset, notation, paramNotation, index);
	}
	
	/**
	 * Renders the indices in the given notation; a non-zero index
	 * overrides the subspace passed.
	 */
	public final Text toMathString(Charset charset, Notation notation, ParamNotation paramNotation, int subspace){
		subspace = index == 0 ? subspace : index;
		Text result;
		switch (notation){
		case INVARIANTS:
			result = parseInvariants(charset, paramNotation, subspace);
			break;
		case WEYR:
			result = parseWeyr(charset, paramNotation, subspace);
			break;
		case CANONICAL:
			result = parseBlkstr(charset, paramNotation, subspace);
			break;
		case SEGRE:
			result = parseSegre(charset, paramNotation, subspace);
			break;
		default:
			// Notations other than these four yield an empty Text.
			result = new Text();
			break;
		}
		return result;
	}

	public final int totalBlockSize(){
		// Sums block count times block size over all sizes: coinTable {3,1} gives 1*2 + 2*1 = 4.
		int size = 0;
		int fromIndex = 0;
		int toIndex = coinTable.length+1;
		while (toIndex > 1){
			int leftBound = fromIndex;
			fromIndex = 0+coinTable[toIndex-2];
			int numberOfBlocks = fromIndex - leftBound;
			if (numberOfBlocks > 0){
				size += numberOfBlocks*(toIndex-1);
			}
			toIndex--;
		}
		return size;
	}
	
	@Override
	public Element toXMLNode(SGXGraphWriter writer){
		Element node = super.toXMLNode(writer);
		// The eigenvalue is appended as a child only when set, matching the optional read in
		// parseXMLNode.
		if (eigenvalue != null){
			node.appendChild(eigenvalue.toXMLNode(writer));
		}
		return node;
	}
}
