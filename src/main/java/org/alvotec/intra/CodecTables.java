package org.alvotec.intra;

import java.util.Arrays;

/**
 * The decoder's own constants. Shapes follow ResidualDecoder.shapeTable: blockIdx 0 to 12 have a
 * width and a height class c of 1 << c units of 4 samples (4 to 64 samples).
 */
public final class CodecTables {
    private CodecTables() {
    }

    /** Block width and height in 4-sample units. */
    public static final int[] CB_SIZE_W = {1, 1, 2, 2, 2, 4, 4, 4, 8, 8, 8, 16, 16};
    public static final int[] CB_SIZE_H = {1, 2, 1, 2, 4, 2, 4, 8, 4, 8, 16, 8, 16};

    /** Largest transform depth: depth d spans 1 << d units, fits the shorter side and is at most 2. */
    public static final int[] CB_DEPTH_MAX = {0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2};

    /** Symbol kinds handed to the BinDecoder; DepthOffset is indexed by CB_DEPTH_MAX. */
    public static final int ModeOffset = 0;
    public static final int CbpOffset = 1;
    public static final int[] DepthOffset = {2, 3, 4};
    public static final int Golomb = 1;

    /** Coefficient context class by scan position: 16 coefficients (depth 0), then 64 or 256. */
    public static final int[] luma2x2 = {0, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3};
    public static final int[] luma = new int[256];

    static {
        for (int i = 1; i < luma.length; ++i) {
            luma[i] = i < 6 ? 1 : i < 28 ? 2 : 3;
        }
    }

    /**
     * By level symbol: {escape_prob_table row, suffix bins, base level}, giving 1, 2, 3-4, 5-6, 7-10,
     * 11-14, 15-22, 23-30, 31-46 and from 47. The bit-depth bins of symbol 10 weigh 1 << 14 and up,
     * above its 14 suffix bins.
     */
    public static final int[][] escape_size_table = {
        {0, 0, 0}, {0, 0, 1}, {0, 0, 2}, {0, 1, 3}, {0, 1, 5}, {1, 2, 7},
        {1, 2, 11}, {2, 3, 15}, {2, 3, 23}, {3, 4, 31}, {4, 14, 47},
    };

    /** Bin context of each suffix bin, by row. */
    public static final int[][] escape_prob_table = {
        {240}, {241, 242}, {243, 244, 245}, {246, 247, 248, 249}, new int[14],
    };

    static {
        Arrays.fill(escape_prob_table[4], 250);
    }

    /** Predictor by (context - 1) / 2 and predictor index - 2. */
    public static final int[][] pred_table = {{1, 1}, {2, 3}, {4, 6}, {8, 12}};
}
