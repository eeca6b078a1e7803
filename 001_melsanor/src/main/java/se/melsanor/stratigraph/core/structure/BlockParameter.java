package se.melsanor.stratigraph.core.structure;

import se.melsanor.stratigraph.core.util.Eigenvalue;

public class BlockParameter {
    /* The coins of this block. */
    private int[] coins;
    /* The block type. */
    private BlockType blocktype;
    /* The eigenvalue parameter, may be null. */
    private Eigenvalue parameter;

    /**
     * Starts with no coins and a null parameter.
     */
    public BlockParameter(final BlockType val) {
        this(val, new int[0]);
    }

    public BlockParameter(final BlockType bt, final int coins[]) {
        this(bt, coins, null);
    }

    public BlockParameter(final BlockType bt, final int coins[], Eigenvalue parameter) {
        this.blocktype = bt;
        // The array is stored without copying, so later changes by the caller show through
        // getCoins.
        this.coins = coins;
        this.parameter = parameter;
    }

    /* Exposes the coins. */
    public int[] getCoins() {
        return coins;
    }

    /* Returns an enum constant indicating the block type of this block parameter. */
    public BlockType getBlockType() {
        return blocktype;
    }

    /* Exposes the parameter, or null if none was given. */
    public Eigenvalue getParameter() {
        return parameter;
    }

    /* Alters the block type. */
    public void setBlockType(BlockType t) {
        blocktype = t;
    }
}
