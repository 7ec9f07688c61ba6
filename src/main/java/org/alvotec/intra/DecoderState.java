package org.alvotec.intra;

/**
 * The caller's picture state. Block positions (x, y) and the maps are in 4-sample units,
 * the picture's width and height in 8-sample units.
 */
public interface DecoderState {
    boolean isCbpEnabled();

    boolean isCbpAllowed();

    /** True when the coded-block value carries the flag; the block then has no residual. */
    boolean hasFlag(int value, int flag);

    /** First column of the current region; blocks there have no left neighbour. */
    int getStartX();

    /** Status above, by column. */
    int[] getTopStatus();

    /** Status to the left, by row % 8. */
    int[] getLeftStatus();

    int getMaxDepth();

    /** [row][column]: chosen depth. */
    int[][] getDepthMap();

    /** [row][column]: skip flag. */
    boolean[][] getUpdateMap();

    /** Chroma subsampling shifts, 0 or 1. */
    int getShiftX();

    int getShiftY();

    int getWidth();

    int getHeight();

    /** Coefficient index at each scan position of the transform. */
    int[] getScanOrder(int plane, int depth, int tuIdx);

    /** 0 takes both neighbours' levels as context, 1 and 2 only one of them. */
    int getScanType(int plane, int depth, int tuIdx);

    int getBitDepth();

    /** [plane][4-sample column]: activity flag (0 or 1) next to the block. */
    int[][] getColumnFlags();

    /** [plane][4-sample row]: activity flag (0 or 1) next to the block. */
    int[][] getRowFlags();

    /** Level value by coefficient index, read as neighbour context. */
    int[] getLevelMap();
}
