package se.melsanor.stratigraph.core.structure;

import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Text;

/**
 * Specialization of {@link BlockIndices} for the Jordan blocks
 * of the infinite eigenvalue (the N blocks).
 * The texts and the codimension are those of a {@link RegularIndices}
 * with the infinite eigenvalue.
 */
public final class InfiniteIndices extends BlockIndices<InfiniteIndices>{

	/**
	 * Creates new empty InfiniteIndices.
	 */
	public InfiniteIndices()
	{
		super();
	}

	/**
	 * Creates new InfiniteIndices with the coin table passed; a null
	 * table gives indices that do not exist.
	 */
	public InfiniteIndices(int ... indices) throws BlockIndicesException
	{
		super(indices);
	}

	/**
	 * Creates and returns a copy of this InfiniteIndices.
	 */
	@Override
	public InfiniteIndices clone(){
		return new InfiniteIndices(copyTable(0));
	}

	/**
	 * Computes the codimension of these Jordan indices.
	 */
	public final int codJordan(){
		return new RegularIndices(this).codJordan();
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
		int size = totalBlockSize();
		// Always square, with the total block size as its side.
		return new MatrixSize(size, size);
	}

	@Override
	public String getXMLNodeName(){
		return "N";
	}

	@Override
	protected int hashCodeSupplement(){
		return 463;
	}

	@Override
	protected InfiniteIndices newInstance(int []nilpotencyIndices, Strata strata, BlockIndices<?> b)
	{
		return newInstance(nilpotencyIndices, strata);
	}

	@Override
	protected InfiniteIndices newInstance(int []nilpotencyIndices, Strata strata)
	{
		return new InfiniteIndices(nilpotencyIndices);
	}

	@Override
	protected Text parseBlkstr(Charset charset){
		return new RegularIndices(this).parseBlkstr(charset);
	}

	@Override
	protected Text parseInvariants(Charset charset){
		return new RegularIndices(this).parseInvariants(charset);
	}

	@Override
	protected Text parseSegre(Charset charset){
		return new RegularIndices(this).parseSegre(charset);
	}

	@Override
	protected Text parseWeyr(Charset charset){
		return new RegularIndices(this).parseWeyr(charset);
	}

	/**
	 * Returns the total size of the blocks.
	 */
	public final int totalBlockSize(){
		return new RegularIndices(this).totalBlockSize();
	}
}
