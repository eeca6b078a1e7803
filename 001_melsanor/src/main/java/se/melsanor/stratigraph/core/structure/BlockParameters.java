package se.melsanor.stratigraph.core.structure;

/**
 * <p>This class keeps track of the block parameters of a structure:
 * the R, L, Z and N blocks and any number of J blocks.</p>
 * <p>A mask specifies which block types are taken into account, and
 * each block is represented by an index array specifying its structure.</p>
 */
public final class BlockParameters {

	// Attributes ============================================================

	/**
	 * The structure of the J blocks, one array per row.
	 */
	private int[][] jBlocks = new int[0][];

	/**
	 * The mask of the block types taken into account.
	 */
	private final int mask;

	/**
	 * The structure of the L block.
	 */
	private int[] lBlocks = null;

	/**
	 * The structure of the N block.
	 */
	private int[] nBlocks = null;

	/**
	 * The structure of the R block.
	 */
	private int[] rBlocks = null;

	/**
	 * The structure of the Z block.
	 */
	private int[] zBlocks = null;

	/**
	 * Utility method for printing one kind of block.
	 * Note that angles etc. are not included (a '[' etc. can be
	 * inserted afterwards if required).
	 *
	 * @param segreBlocks
	 *            the Segre blocks
	 *
	 * @return the printed block
	 */
	private static String printBlock(int[] segreBlocks) {
	
		// A null block prints as an empty string.
		if (segreBlocks == null) 
			return "";
	
		StringBuilder text = new StringBuilder();
		for (int h = 0; h < segreBlocks.length; h++) {
	
			int k = 1; // counter for n instances
			// The update h1 = ++h+1 moves h past each equal entry, so the outer loop resumes after
			// the run. Example: [3, 3, 1] prints as "2*3 1".
			for (int h1 = h+1; h1 < segreBlocks.length
					&& segreBlocks[h1] == segreBlocks[h];
					h1 = ++h+1) { // note the sneaky ++h here
				k++;
			}
	
			if (text.length() > 0) text.append(' ');
			if (k==1) text.append(segreBlocks[h]);
			else {
				text.append(k);
				text.append('*');
				text.append(segreBlocks[h]);
			}
		}
	
		return text.toString();
	}

	// Constructors ==========================================================

	/**
	 * Constructor specifying the block types taken into account.
	 *
	 * @param allowed
	 *            the selected structure elements
	 */
	public BlockParameters(BlockType ...allowed) {
		super();
		// UNDEFINED has bit 0, so with no arguments the mask is 0. Every block type is then
		// hidden, ignored by setBlock and returned as null by getBlock.
		int mask0 = BlockType.UNDEFINED.bit;
		for (BlockType blockType : allowed) {
			mask0 |= blockType.bit;
		}
		this.mask = mask0;
	}

	// Public methods ========================================================

	/**
	 * Clears all blocks.
	 */
	public void clearAll() {

		// Empty arrays rather than null, so printing gives empty strings and getJBlocks returns an
		// empty list.
		nBlocks = new int[0];
		zBlocks = new int[0];
		rBlocks = new int[0];
		lBlocks = new int[0];
		jBlocks = new int[0][];
	}

	/**
	 * Clears one of the standard blocks (all but the J-blocks).
	 *
	 * @param type
	 *            the type of block to be cleared
	 */
	public void clearBlock(BlockType type) {

		// J and other types fall to default and are left unchanged. The mask is not checked here.
		switch (type) {

		case R:
			rBlocks = new int[0];
			break;

		case L:
			lBlocks = new int[0];
			break;

		case Z:
			zBlocks = new int[0];
			break;

		case N:
			nBlocks = new int[0];
			break;

		default:
			break;
		}
	}

	/**
	 * Clears one of the J blocks.
	 *
	 * @param row
	 *            the row number of the block (counted from 1)
	 */
	public void clearJBlock(int row) {

		// Rows outside 1 to jblocks() are ignored, and the J array keeps its length.
		if (row > 0 && row <= jBlocks.length) 
			jBlocks[row-1] = new int[0];
	}

	/**
	 * <p>
	 * Returns one of the
	 * standard blocks (all but the J-blocks, which are listed internally).
	 * </p>
	 *
	 * @param type
	 *            the block type: R, L, Z or N
	 *
	 * @return the indices
	 */
	public BlockIndices<?> getBlock(BlockType type) {

		// Masked-out types give null. So does J, which falls through to default.
		if ((type.bit & mask) == 0)
			return null;

		switch (type) {

		case R:
			return new SingularIndices(BlockType.R, rBlocks);

		case L:
			return new SingularIndices(BlockType.L, lBlocks);

		case Z:
			return new NilpotentIndices(zBlocks);

		case N:
			return new InfiniteIndices(nBlocks);

		default:
			return null;
		}
	}

	/**
	 * Returns the block types taken into account, in the order of
	 * {@link BlockType#values()}.
	 *
	 * @return the block types
	 */
	public BlockType[] getBlockTypes() {

		java.util.ArrayList<BlockType> types = new java.util.ArrayList<BlockType>();
		for (BlockType type : BlockType.values())
			if (type != BlockType.ALL && show(type))
				types.add(type);
		return types.toArray(new BlockType[types.size()]);
	}

	/**
	 * Returns a structure list with all the J-blocks.
	 *
	 * @return a new list of J-block structures
	 */
	public RegularIndicesList getJBlocks() {

		RegularIndicesList jBlocks = new RegularIndicesList();

		// Rows are added from the last to the first, and a missing row is added as null.
		for (int h = jblocks(); h>0; h--)
			jBlocks.add(getJBlock(h));

		return jBlocks;
	}

	/**
	 * The hash code depends on every value in every block and its position.
	 *
	 * @return hash code for the block parameters
	 */
	@Override
	public int hashCode() {

		int index = 0;
		// Each block type uses its own multiplier, so the same array in different blocks hashes
		// differently. J rows also XOR in the row index.
		for (int h1 = 1; rBlocks != null && h1 <= rBlocks.length; h1++)
			index += rBlocks[h1-1]*23 ^ h1;
		for (int h1 = 1; lBlocks != null && h1 <= lBlocks.length; h1++)
			index += lBlocks[h1-1]*29 ^ h1;
		for (int h1 = 1; nBlocks != null && h1 <= nBlocks.length; h1++)
			index += nBlocks[h1-1]*31 ^ h1;
		for (int h1 = 1; zBlocks != null && h1 <= zBlocks.length; h1++)
			index += zBlocks[h1-1]*37 ^ h1;
		for (int i = 0; jBlocks != null && i < jBlocks.length; i++)
			for (int h1 = 1; jBlocks[i] != null && h1 <= jBlocks[i].length; h1++)
				index += jBlocks[i][h1-1]*41 ^ h1 ^ i;

		return index;
	}

	/**
	 * Checks if blocks of the given type are taken into account and
	 * have been given (a non-empty structure).
	 *
	 * @param type
	 *            the block type
	 *
	 * @return {@code true} if there are such blocks
	 */
	public boolean hasBlocks(BlockType type) {

		if (!show(type))
			return false;

		switch (type) {

		case J:
			for (int[] row : jBlocks)
				if (row != null && row.length > 0)
					return true;
			return false;

		case R:
			return rBlocks != null && rBlocks.length > 0;

		case L:
			return lBlocks != null && lBlocks.length > 0;

		case Z:
			return zBlocks != null && zBlocks.length > 0;

		case N:
			return nBlocks != null && nBlocks.length > 0;

		default:
			return false;
		}
	}

	/**
	 * Checks if no blocks at all have been given.
	 *
	 * @return {@code true} if there are no blocks of any type
	 */
	public boolean isEmpty() {

		for (BlockType type : getBlockTypes())
			if (hasBlocks(type))
				return false;
		return true;
	}

	/**
	 * Returns the number of J blocks in this structure.
	 *
	 * @return the number of J blocks
	 */
	public int jblocks() {

		return jBlocks.length;
	}

	/**
	 * Returns a parameters string for one kind of block (all kinds but
	 * J-blocks). For J-blocks, see {@code printJBlock(int row)}.
	 *
	 * @param type
	 *            the type of block to be printed
	 *
	 * @return the block (kind of) consisting of (multiplied) 
	 * positive integers separated by spaces.
	 */
	public String printBlock(BlockType type) {

		if ((type.bit & mask) == 0)
			return "";

		String blockStr = null;
		switch (type) {

		// J gives an empty string here, since each J row is printed by printJBlock.
		case J:
			blockStr = "";
			break;

		case R:
			blockStr = printBlock(
					indicesToSizes(rBlocks, 0));
			break;

		case L:
			blockStr = printBlock(
					indicesToSizes(lBlocks, 0));
			break;

		case Z:
			// Z and N use shift 1 while R and L use shift 0, so for the same indices their sizes
			// differ by one.
			blockStr = printBlock(
					indicesToSizes(zBlocks, +1));
			break;

		case N:
			blockStr = printBlock(
					indicesToSizes(nBlocks, +1));
			break;

		default:
			break;
		}

		return blockStr;
	}

	/**
	 * Returns a parameters string for one of the J-blocks consisting of
	 * (multiplied) positive integers separated by spaces.
	 *
	 * @param row
	 *            the row (1, 2, ...) in the J-block table, counted from top
	 *
	 * @return the block row as a list of integers, or an empty
	 *         string if the block row doesn't exist
	 */
	public String printJBlock(int row) {

		if (row < 1 || row > jBlocks.length
				|| jBlocks[row-1] == null) return "";
		else return printBlock(indicesToSizes(jBlocks[row-1], +1));
	}

	/**
	 * Sets the structure of one of the standard blocks in this
	 * block parameters. (To set a J block, see
	 * {@code setJBlock(int[] blockStructure, int row)}.)
	 *
	 * @param type
	 *            the type of block
	 * @param blockStructure
	 *            the corresponding block structure
	 */
	public void setBlock(BlockType type, int[] blockStructure) {

		if ((type.bit & mask) == 0)
			return;

		switch (type) {

		case R:
			// The array is stored as given, so later changes to it by the caller show here.
			rBlocks = blockStructure;
			break;

		case L:
			lBlocks = blockStructure;
			break;

		case Z:
			zBlocks = blockStructure;
			break;

		case N:
			nBlocks = blockStructure;
			break;

		default:
			break;
		}
	}

	/**
	 * Sets the structure of a J block.
	 *
	 * @param blockStructure
	 *            the corresponding block structure
	 * @param row
	 *            the row number of the block (counted from 1)
	 */
	public void setJBlock(int[] blockStructure, int row) {

		int[][] jBlocks = this.jBlocks;
		// The J array grows to exactly row entries, and rows in between stay null. row must be at
		// least 1.
		if (jBlocks.length < row) {
			int[][] allBlocks = new int[row][];
			for (int h = 0; h < this.jBlocks.length; h++)
				allBlocks[h] = this.jBlocks[h];
			jBlocks = allBlocks;
		}
		jBlocks[row-1] = blockStructure;
		this.jBlocks = jBlocks;
	}

	/**
	 * <p>
	 * Checks if the specified type of block should be taken into account.
	 * </p>
	 *
	 * @param type
	 *            the type of block
	 *
	 * @return {@code true} if the block take part in this size parameters
	 */
	public boolean show(BlockType type) {
	
		// Every bit is positive, so any overlap gives a value above zero.
		if ((type.bit & mask) > 0)
			return true;
		else return false;
	}

	/**
	 * Returns the block structure of one J block row.
	 *
	 * @param row
	 *            the row number, counted from 1
	 *
	 * @return the block structure, or {@code null} if there was no list
	 *         of block sizes for that row
	 */
	private RegularIndices getJBlock(int row) {

		if (row < 1 || row > jBlocks.length
				|| jBlocks[row-1] == null)
			return null;
		else
			return new RegularIndices(jBlocks[row-1]);

	}

	/**
	 * Converts table indices to sizes, e.g. for printing.
	 *
	 * @param indices
	 *            the internal indices for the block structure
	 * @param shift
	 *            1 for Z, N and J blocks and 0 for R and L blocks
	 *
	 * @return the sizes
	 */
	private int[] indicesToSizes(int[] indices, int shift) {
	
		if (indices == null) return null;
	
		// Sizes come out non-increasing, one per unit of the first index. Example: [3, 1] gives
		// [1, 0, 0] with shift 0 and [2, 1, 1] with shift 1.
		int rows = indices.length;
	
		// create an array of start values
		int[] sizes = new int[rows>0 ? indices[0] : 0];
	
		for (int h = 0; h < sizes.length; h++)
			sizes[h] = -1+shift;
	
		// increase all elements of size array from each row
		for (int M = 0; M < rows; M++) {
			int k = indices[M];
			for (int s = 0; s < k; s++)
				sizes[s]++;
		}
	
		return sizes;
	}
}
