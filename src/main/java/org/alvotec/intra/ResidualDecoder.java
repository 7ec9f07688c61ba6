/*
 * Decodes residual coefficient levels for a block that BlockDecision has already parsed. For each
 * of three planes, decodeBlocks splits the block into transform units using the decided depth. It
 * then decodes a level array for every unit that lies inside the picture, unless the block was
 * skipped. Within a unit, levels are read in scan order: a Golomb symbol with two predictors from
 * the level contexts, an escape suffix, and a bypass sign bin. After each non-zero level, a
 * continue bin may end the unit. Contexts come from DecoderState: edge flags for the first
 * coefficient and the level map for the rest.
 */
package org.alvotec.intra;

import org.media.video.codec.BinDecoder;

public class ResidualDecoder {
    /**
     * Row is the height class. Column is the width class minus the height class plus one, so it
     * covers only shapes where the two differ by at most one. The value is the block index used
     * for planes 1 and 2, and -1 marks an unused shape. Example: height class 1 and width class 2
     * select 5.
     */
    public static int shapeTable[][] = {
        {-1, 0, 2,},
        {1, 3, 5,},
        {4, 6, 8,},
        {7, 9, 11,},  
        {10, 12, -1,}
    };
    private int levels[][][];

    public ResidualDecoder(int[][][] levels) {
        this.levels = levels;
    }

    /** [plane][transform slot]: decoded levels by coefficient index, null where none was decoded. */
    public int[][][] getLevels() {
        return this.levels;
    }

    /**
     * Plane 0 uses the block's own index and depth. Planes 1 and 2 use the shape-mapped index and
     * a clamped depth.
     */
    public static ResidualDecoder decodeBlocks(int x, int y, int blockIdx, BinDecoder source, ContextTables tables, DecoderState t, BlockDecision decision) {
        int[][][] levels = new int[3][][];

        for (int plane = 0; plane < 3; ++plane) { 
            // The size classes are log2 of the shifted 4-sample counts. Example: width 16 >> 1
            // = 8 gives log2 3.
            int widthClass = log2(CodecTables.CB_SIZE_W[blockIdx] >> t.getShiftX());
            int heightClass = log2(CodecTables.CB_SIZE_H[blockIdx] >> t.getShiftY());
            int mappedIdx = shapeTable[heightClass][widthClass - heightClass + 1];

            int depVal = (plane == 0) ? decision.getDepth() : clampDepth(t, decision.getDepth(), blockIdx, mappedIdx);
            // depStep is the side length of one transform unit in block-size units. For example,
            // depth 2 gives 4.
            int depStep = 1 << depVal;
            int blockIdx2 = (plane == 0) ? blockIdx : mappedIdx;
            // The picture bounds (width and height times 8) and the block origin (x and y times 4)
            // are put on one scale. For planes 1 and 2 both are then shifted down, so tuX and tuY
            // compare directly with the bounds.
            int planeWidth = (t.getWidth() << 3) >> (plane > 0 ? t.getShiftX() : 0);
            int planeHeight = (t.getHeight() << 3) >> (plane > 0 ? t.getShiftY() : 0);
            int sampleX = (x << 2) >> (plane > 0 ? t.getShiftX() : 0);
            int sampleY = (y << 2) >> (plane > 0 ? t.getShiftY() : 0);

            // Slots are sized for step 1. With a larger step, or when getSkip is set or a unit
            // lies past the picture edge, slots stay null.
            levels[plane] = new int[CodecTables.CB_SIZE_H[blockIdx2] * CodecTables.CB_SIZE_W[blockIdx2]][];
            // tu_idx counts units row by row. For example, a 4 by 4 block with depStep 2 fills
            // slots 0 to 3.
            for (int i = 0, tu_idx = 0; i < CodecTables.CB_SIZE_H[blockIdx2]; i += depStep) { 
                for (int j = 0; j < CodecTables.CB_SIZE_W[blockIdx2]; j += depStep, ++tu_idx) {
                    int tuX = (j << 2) + sampleX;
                    int tuY = (i << 2) + sampleY;
                    if (!decision.getSkip() && tuX < planeWidth && tuY < planeHeight) {
                        levels[plane][tu_idx] = decodeLevels(plane, tuX, tuY, depVal, tu_idx, decision.isIntra(), source, tables, t);
                    }
                }
            }
        }

        return new ResidualDecoder(levels);
    }

    /**
     * Returns the floor of log2 for the low byte through nested range tests, and 0 for inputs 0
     * and 1. Examples: 4 gives 2, 32 gives (32>>5)|4 = 5, and 128 gives 7.
     */
    private static int log2(int value) {
        value &= 0xFF;
        return ((value & 0xf0) != 0) ?
               (((value & 0xc0) != 0) ? ((value >> (5+2)) | 6) : ((value >> (5)) | 4)) :
               (((value & 0xc) != 0) ? ((value >> (1+2)) | 2) : (value >> 1));
    }

    /**
     * For blockIdx below 3 the depth is always 0. Otherwise the depth is capped by the limit of
     * the mapped index.
     */
    private static int clampDepth(DecoderState t, int depVal, int blockIdx, int mappedIdx) {
        int depVal2 = 0;
        if (blockIdx >= 3) {
            depVal2 = Math.min(depVal, CodecTables.CB_DEPTH_MAX[mappedIdx]);
        }
        else {
            depVal2 = 0;
        }
        return depVal2;
    }

    public static int[] decodeLevels(int plane, int x, int y, int depVal, int tu_idx, boolean isIntra, BinDecoder source, ContextTables tables, DecoderState t) {
        // The unit has 16 << (2 * depVal) coefficients: 16, 64 and 256 for depths 0, 1 and 2.
        int coeffNum = 16 << (depVal << 1);
        int[] scanOrder = t.getScanOrder(plane, depVal, tu_idx);
        int scanType = t.getScanType(plane, depVal, tu_idx);
        // Levels are stored at the index given by scanOrder. Positions not reached before a break
        // stay 0.
        int[] levels = new int[coeffNum];

        boolean zeroFlag = true; 
        for (int i = 0; i < coeffNum; ++i) {
            // Depth 0 takes its coefficient classes from a separate table.
            int coeffClass = (depVal == 0) ? CodecTables.luma2x2[i] : CodecTables.luma[i];

            int pidx = scanOrder[i];

            // after a non-zero level a continue flag decides whether more levels follow
            if (!zeroFlag && !decodeContinue(plane, pidx, depVal, x, y, scanType, coeffClass, isIntra, source, tables, t)) {
                break;
            }

            int symbol = decodeLevel(plane, pidx, depVal, x, y, scanType, coeffClass, isIntra, source, tables, t);
            if (symbol == 0) {
                zeroFlag = true;
                levels[pidx] = 0;
            }
            else {
                zeroFlag = false;
                int level = decodeEscape(symbol, source, t);
                // The magnitude comes first and the sign follows as one bypass bin, where 1 means
                // negative.
                if (source.decodeBypass() == 1) {
                    level = -level;
                }
                levels[pidx] = level;
            }
        }

        return levels;
    }

    /**
     * The table row for the symbol gives a probability row, a count of suffix bins and a base
     * level.
     */
    private static int decodeEscape(int symbol, BinDecoder source, DecoderState t) {
        int probRow = CodecTables.escape_size_table[symbol][0];
        int suffixBins = CodecTables.escape_size_table[symbol][1];
        int level = CodecTables.escape_size_table[symbol][2];

        // Symbol 10 adds extra high bins, one per bit of depth above 8, read with context 255. For
        // bit depth 10 these are two bins weighted by 1 << 15 and 1 << 14.
        if (symbol == 10) {
            for (int i = 0; i < t.getBitDepth() - 8; ++i) {
                level += source.decodeBin(255) << (t.getBitDepth() + 5 - i);
            }
        }

        // Suffix bins are read most significant first. With 3 bins reading 1, 0, 1, the level
        // grows by 5.
        for (int i = 0; i < suffixBins; ++i) {
            level += source.decodeBin(CodecTables.escape_prob_table[probRow][i]) << (suffixBins - 1 - i);
        }

        return level;
    }

    /**
     * For pi 0 and 1 the context value passes through unchanged, and decodeLevel only passes those
     * two.
     */
    private static int lookupPredictor(int pi, int cidx) {
        int newPred;
        if (pi < 2) {
            newPred = cidx;
        }
        else {
            // An odd cidx reads row (cidx-1)/2. An even cidx averages that row and the next: cidx
            // 4 averages rows 1 and 2.
            if ((cidx & 1) != 0) {
                newPred = CodecTables.pred_table[(cidx - 1) / 2][pi - 2];
            }
            else {
                newPred = CodecTables.pred_table[(cidx - 1) / 2][pi - 2] + CodecTables.pred_table[(cidx - 1) / 2 + 1][pi - 2];
                newPred >>= 1;
            }
        }
        return newPred;
    }

    /**
     * Entries 1 and 2 of the context cell serve as the two predictors. Entry 0 is the continue bin
     * used by decodeContinue. The cell is chosen by depth, by whether the plane is 0, by the intra
     * flag, by coefficient class and by neighbour context.
     */
    private static int decodeLevel(int plane, int pidx, int depVal, int x, int y, int scanType, int coeffClass, boolean isIntra, BinDecoder source, ContextTables tables, DecoderState t) {
        int neighbourCtx = contextIndex(plane, pidx, depVal, x, y, scanType, t);
        int[][][][][][] cfg_levels = tables.getLevelContexts();
        int pred0 = lookupPredictor(0, cfg_levels[depVal][(plane > 0) ? 1 : 0][(isIntra ? 1 : 0)][coeffClass][neighbourCtx][1]);
        int pred1 = lookupPredictor(1, cfg_levels[depVal][(plane > 0) ? 1 : 0][(isIntra ? 1 : 0)][coeffClass][neighbourCtx][2]);
        return source.decodeWithPredictors(CodecTables.Golomb, pred0, pred1);
    }

    private static boolean decodeContinue(int plane, int pidx, int depVal, int x, int y, int scanType, int coeffClass, boolean isIntra, BinDecoder source, ContextTables tables, DecoderState t) {
        int neighbourCtx = contextIndex(plane, pidx, depVal, x, y, scanType, t);
        int[][][][][][] cfg_levels = tables.getLevelContexts();
        return source.decodeBin(cfg_levels[depVal][(plane > 0) ? 1 : 0][(isIntra ? 1 : 0)][coeffClass][neighbourCtx][0]) == 1;
    }

    // the first coefficient uses the activity next to the block, the others the levels of neighbouring coefficients
    private static int contextIndex(int plane, int pidx, int depVal, int x, int y, int scanType, DecoderState t) {
        // For the first coefficient, the context is the sum of the edge flags ORed over the unit's
        // span. For any other coefficient, it is an average of two neighbouring entries in the
        // level map.
        int ctxInc = 0;
        if (pidx == 0) { 
            int[][] columnFlags = t.getColumnFlags();
            int[][] rowFlags = t.getRowFlags();
            int shiftX = (plane > 0) ? t.getShiftX() : 0;
            int shiftY = (plane > 0) ? t.getShiftY() : 0;
            // The flag arrays are indexed in units of 4 samples (x >> 2). The limits keep the loop
            // below from reading past the picture edge for the plane.
            int columns = ((t.getWidth() << 1) >> shiftX);
            int rows = ((t.getHeight() << 1) >> shiftY);
            int column = x >> 2;
            int row = y >> 2;
            int right0 = 0;
            int bottom0 = 0;
            int iters = 1 << depVal;
            // A unit at depth d spans 1 << d flag entries along each edge, so all of them are
            // ORed.
            for (int k = 0; k < iters; ++k) {
                if (column + k < columns) {
                    right0 |= columnFlags[plane][column + k];
                }
                if (row + k < rows) {
                    bottom0 |= rowFlags[plane][row + k];
                }
            }

            ctxInc = right0 + bottom0;
        }
        else {
            int left_neigh = 0;
            int top_neigh = 0;
            int tmp1 = 0;
            int tmp2 = 0;
            if (pidx != 0) {
                int log2TbWidth = depVal + 2;
                // xC is the high part of pidx and yC the low log2TbWidth bits. The mask (63 >> (6
                // - log2TbWidth)) equals the width minus 1. Example: depth 0 and pidx 6 give xC 1
                // and yC 2.
                int xC = (pidx >> log2TbWidth);
                int yC = pidx & (((1 << 6) - 1) >> (6 - log2TbWidth));
                int top_t = xC - 1;
                int top_o = yC;
                int top_th = (top_t << log2TbWidth);
                int top_pidx = top_th + top_o ;
                // left_neigh holds the index one step back in xC, and top_neigh the index one step
                // back in yC. Example: width 4 and pidx 6 give 2 and 5.
                left_neigh = top_pidx;

                int left_t = xC;
                int left_o = yC - 1;
                int left_oh = (left_t << log2TbWidth);
                int left_pidx = left_oh + left_o;
                top_neigh = left_pidx;

                // With pidx non-zero, yC 0 implies xC > 0, so the substituted index stays
                // non-negative. Scan type 2 in the first row keeps the left index.
                if (((scanType == 2) && (xC != 0)) || (top_o == 0)) {
                    top_neigh = left_neigh;
                } 

                // For scan type 1, or when xC is 0, top_neigh replaces left_neigh. With pidx
                // non-zero, xC 0 means yC > 0, so that index is valid.
                if ((scanType == 1) || (xC == 0)) {
                    left_neigh = top_neigh;
                }

                tmp1 = t.getLevelMap()[left_neigh] + 1;
                tmp2 = t.getLevelMap()[top_neigh];

                // Example: levelMap entries of 2 (left, then plus one) and 3 (top) give (3 + 3) >>
                // 1 = 3.
                ctxInc = (tmp1 + tmp2) >> 1;            
            }
        }

        return ctxInc;
    }
};
