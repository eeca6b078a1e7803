package se.melsanor.stratigraph.core.structure;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Eigenvalue;
import se.melsanor.stratigraph.core.util.Text;

/**
 * Specialization of {@link BlockIndices} for the Jordan blocks
 * of the zero eigenvalue (the Z blocks).
 * The texts are those of a {@link RegularIndices} with the eigenvalue zero.
 */
public final class NilpotentIndices extends BlockIndices<NilpotentIndices>{

	/**
	 * Creates new NilpotentIndices with the coin table passed; a null
	 * table gives indices that do not exist.
	 */
	public NilpotentIndices(int ... indices) throws BlockIndicesException
	{
		super(indices);
	}

	/**
	 * Creates and returns a copy of this NilpotentIndices.
	 */
	@Override
	public NilpotentIndices clone(){
		return new NilpotentIndices(copyTable(0));
	}

	@Override
	public int []getSegreBlocks(int shift){
		return segreBlocks(getWeyrBlocks(shift),0);
	}

	@Override
	public int []getSegreBlocks(){
		return segreBlocks(coinTable,0);
	}

	@Override
	public final MatrixSize getSize()
	{
		return asRegular().getSize();
	}

	@Override
	public String getXMLNodeName(){
		return "Z";
	}

	@Override
	protected int hashCodeSupplement(){
		return 467;
	}

	@Override
	protected NilpotentIndices newInstance(int []nilpotencyIndices, Strata strata, BlockIndices<?> b)
	{
		return newInstance(nilpotencyIndices, strata);
	}

	@Override
	protected NilpotentIndices newInstance(int []nilpotencyIndices, Strata strata)
	{
		return new NilpotentIndices(nilpotencyIndices);
	}

	@Override
	protected Text parseBlkstr(Charset charset){
		return asRegular().toMathString(charset, Notation.CANONICAL, ParamNotation.EIGENVALUE);
	}

	@Override
	protected Text parseInvariants(Charset charset){
		return asRegular().toMathString(charset, Notation.INVARIANTS, ParamNotation.EIGENVALUE);
	}

	@Override
	protected Text parseSegre(Charset charset){
		return asRegular().toMathString(charset, Notation.SEGRE, ParamNotation.EIGENVALUE);
	}

	@Override
	protected Text parseWeyr(Charset charset){
		return asRegular().toMathString(charset, Notation.WEYR, ParamNotation.EIGENVALUE);
	}

	/**
	 * The same blocks as Jordan indices of the eigenvalue zero.
	 */
	private RegularIndices asRegular(){
		return new RegularIndices(new Eigenvalue(0.0), coinTable);
	}
}
