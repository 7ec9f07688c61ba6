/*
 * Parses one block's prediction syntax from a BinDecoder in a fixed order: an optional coded-block
 * value, a skip flag, a depth, one or more status symbols and a DC symbol. The results go into a
 * BlockDecision. Each symbol is read from the same source in sequence, so the call order inside
 * decide is the parse order. Context choices depend on neighbour arrays in DecoderState.
 * decodeSkip writes the update map, fillBlock writes the depth map, and the status decoders write
 * the top and left status arrays, so every block leaves state for the blocks decoded after it.
 */
package org.alvotec.intra;

import org.media.video.codec.BinDecoder;

/**
 * Holds one block's decoded decisions. Fields are filled positionally by decide, which passes the
 * coded-block value as cbp and the fillBlock result as depth.
 */
public class BlockDecision {
    private int cbp;
    private boolean skip;
    private int depth;
    private int status;
    private int statuses;
    private int dc;

    public BlockDecision(int cbp, boolean skip, int depth, int status, int statuses, int dc) {
        this.cbp = cbp;
        this.skip = skip;
        this.depth = depth;
        this.status = status;
        this.statuses = statuses;
        this.dc = dc;
    }

    public int getCbp() {
        return this.cbp;
    }

    public boolean getSkip() {
        return this.skip;
    }

    public int getDepth() {
        return this.depth;
    }

    public int getStatus() {
        return this.status;
    }

    public int getStatuses() {
        return this.statuses;
    }

    public int getDc() {
        return this.dc;
    }

    /**
     * Reads nothing beyond these symbols. The returned object is only read afterwards, for example
     * by ResidualDecoder through getDepth, getSkip and isIntra.
     */
    public static BlockDecision decide(int x, int y, int blockIdx, BinDecoder source, ContextTables tables, DecoderState t) {
        boolean skip;
        int cbp;
        int depth;
        int status, statuses, dc;

        // When the feature is disabled or not allowed, cbp is 0 and no bits are consumed, so the
        // next read is the skip bin.
        if (!t.isCbpEnabled() || !t.isCbpAllowed()) {
            cbp = 0;
        } else {
            cbp = decodeCbp(source, tables);
        }

        // When flag 3 of cbp is set, skip is forced true without reading a bin. decodeSkip is then
        // not called, so the update map keeps its old values over this block.
        if (!t.hasFlag(cbp, 3)) {
            skip = decodeSkip(x, y, blockIdx, source, tables, t);
        } else {
            skip = true;
        }

        // isPredFill is true, so fillBlock decodes the depth only in its narrow case (max depth 4,
        // blockIdx at least 3). Otherwise it derives the depth.
        depth = fillBlock(x, y, blockIdx, true, source, tables, t);

        // Block indexes 0 to 2 decode several statuses packed into one int. Larger indexes decode
        // a single status.
        if (blockIdx >= 3) {
            status = decodeSingle(x, y, blockIdx, source, tables, t);
            statuses = 0;
        } else {
            int quad = decodeQuad(x, y, blockIdx, source, tables, t);
            // The low byte is the last status decoded: the fourth for blockIdx 0 and the second
            // for 1 and 2. This is the value that later selects the DC row.
            status = quad & 0xff;
            statuses = quad;
        }

        // status selects the DC context row, so it must stay within the DC table.
        dc = decodeDc(status, source, tables, t);
        // depth carries the depth from fillBlock; ResidualDecoder reads it as the transform depth.
        return new BlockDecision(cbp, skip, depth, status, statuses, dc);
    }

    /**
     * The context is the status above at column x and the status to the left at row y % 8. Each is
     * 0 when the block is on the first row or at the start column. The decoded value replaces both
     * neighbour entries for later blocks.
     */
    private static int decodeSingle(int x, int y, int blockIdx, BinDecoder source, ContextTables tables, DecoderState t) {
        boolean top = y > 0;
        boolean left = x > t.getStartX();
        int[] topStatus = t.getTopStatus();
        int[] leftStatus = t.getLeftStatus();
        int topCtx = top ? topStatus[x] : 0;
        int leftCtx = left ? leftStatus[y % 8] : 0;
        int[][][] cfg = tables.getStatusContexts();
        int status = source.decodeSymbol(CodecTables.ModeOffset, cfg[topCtx][leftCtx]);
        topStatus[x] = status;
        leftStatus[y % 8] = status;
        return status;
    }

    /**
     * Each extra status takes a previously decoded status as one of its context coordinates.
     * blockIdx 0 decodes four, and 1 or 2 decode two each. The top and left arrays are updated
     * with the statuses nearest the next neighbours.
     */
    private static int decodeQuad(int x, int y, int blockIdx, BinDecoder source, ContextTables tables, DecoderState t) {
        boolean top = y > 0;
        boolean left = x > t.getStartX();
        int[] topStatus = t.getTopStatus();
        int[] leftStatus = t.getLeftStatus();
        int[][][] cfg = tables.getStatusContexts();
        // Neighbours are read at doubled index plus one, e.g. x 3 reads entry 7 and y 2
        // reads left entry 5. The results are written back at the plain indexes.
        int topCtx = top ? topStatus[(x << 1) + 1] : 0;
        int leftCtx = left ? leftStatus[((y % 8) << 1) + 1] : 0;
        int firstStatus = source.decodeSymbol(CodecTables.ModeOffset, cfg[topCtx][leftCtx]);
        if (blockIdx == 0) {
            int secondStatus = source.decodeSymbol(CodecTables.ModeOffset, cfg[topCtx][firstStatus]);
            int thirdStatus = source.decodeSymbol(CodecTables.ModeOffset, cfg[firstStatus][leftCtx]);
            int fourthStatus = source.decodeSymbol(CodecTables.ModeOffset, cfg[secondStatus][thirdStatus]);
            topStatus[x] = thirdStatus;
            leftStatus[y % 8] = secondStatus;
            // one status per byte, the last decoded one in the low byte
            return fourthStatus | thirdStatus << 8 | secondStatus << 16 | firstStatus << 24;
        } else if (blockIdx == 1) {
            int secondStatus = source.decodeSymbol(CodecTables.ModeOffset, cfg[topCtx][firstStatus]);
            topStatus[x] = firstStatus;
            leftStatus[y % 8] = secondStatus;
            // Packed with the second status in bits 0-7 and the first in bits 8-15.
            return secondStatus | firstStatus << 8;
        } else if (blockIdx == 2) {
            int secondStatus = source.decodeSymbol(CodecTables.ModeOffset, cfg[firstStatus][leftCtx]);
            topStatus[x] = secondStatus;
            leftStatus[y % 8] = firstStatus;
            return secondStatus | firstStatus << 8;
        } else {
            // Returns 0 without consuming any bits.
            return 0;
        }
    }

    /**
     * A single symbol whose context row is chosen only by the status.
     */
    private static int decodeDc(int status, BinDecoder source, ContextTables tables, DecoderState t) {
        int[][] cfg_dc = tables.getDcContexts();
        return source.decodeSymbol(CodecTables.ModeOffset, cfg_dc[status]);
    }

    /**
     * By default the depth is the smaller of the per-size cap and the state's maximum, with no
     * bits read. Either way, the depth is stamped over the block's footprint in the depth map.
     */
    public static int fillBlock(int x, int y, int blockIdx, boolean isPredFill, BinDecoder source, ContextTables tables, DecoderState t) {
        int maxDepth = CodecTables.CB_DEPTH_MAX[blockIdx];
        int depVal = Math.min(maxDepth, t.getMaxDepth());
        int depthMap[][] = t.getDepthMap();
        boolean updateMap[][] = t.getUpdateMap();
        if (isPredFill && t.getMaxDepth() == 4 && blockIdx >= 3) {
            boolean top = y > 0;
            boolean left = x > t.getStartX();
            // A neighbour contributes its depth only when it exists and was not skipped. Otherwise
            // maxDepth stands in for it.
            int topVal = (top && !updateMap[y - 1][x]) ? depthMap[y - 1][x] : maxDepth;
            int leftVal = (left && !updateMap[y][x - 1]) ? depthMap[y][x - 1] : maxDepth;
            // Without a left neighbour the top value counts twice. Without a top neighbour the
            // left value counts twice.
            if (!left) {
                leftVal = topVal;
            }
            // Example: maxDepth 2, top 1 and left 2 give 3 > 2, so ctx is 1. Top 1 and left 1 give
            // ctx 0.
            int ctx = ((top ? topVal : leftVal) + leftVal > maxDepth) ? 1 : 0;
            int[][][] cfg_depth = tables.getDepthContexts();
            depVal = source.decodeSymbol(CodecTables.DepthOffset[maxDepth], cfg_depth[maxDepth][ctx]);
        }

        // x and y index the map directly, so they are in the same units as CB_SIZE_W and
        // CB_SIZE_H.
        for (int j = 0; j < CodecTables.CB_SIZE_H[blockIdx]; ++j) {
            for (int i = 0; i < CodecTables.CB_SIZE_W[blockIdx]; ++i) {
                depthMap[j + y][i + x] = depVal;
            }
        }
        return depVal;
    }

    /**
     * Uses a fixed context set with no neighbour input.
     */
    public static int decodeCbp(BinDecoder source, ContextTables tables) {
        int[] cfg_cbp = tables.getCbpContexts();
        return source.decodeSymbol(CodecTables.CbpOffset, cfg_cbp);
    }

    /**
     * The context counts the skipped neighbours: 0 when neither above nor left was skipped (or
     * neither exists), 2 when both were.
     */
    public static boolean decodeSkip(int x, int y, int blockIdx, BinDecoder source, ContextTables tables, DecoderState t) {
        boolean top = y > 0; 
        boolean left = x > t.getStartX();
        int ctx = 0;
        boolean updateMap[][] = t.getUpdateMap();
        if (top) {
            ctx += updateMap[y - 1][x] ? 1 : 0;
        }
        if (left) {
            ctx += updateMap[y][x - 1] ? 1 : 0;
        }
        boolean skip = (source.decodeBin(tables.getSkipContexts()[ctx]) == 1);
        // The flag is recorded over the whole footprint so that later blocks and fillBlock can
        // read it as neighbour state.
        for (int j = 0; j < CodecTables.CB_SIZE_H[blockIdx]; ++j) {
            for (int i = 0; i < CodecTables.CB_SIZE_W[blockIdx]; ++i) {
                updateMap[y + j][x + i] = skip;
            }
        }
        return skip;
    }

	/**
	 * Always false, so decodeBlocks picks level context set 0 for every unit.
	 */
	public boolean isIntra() {
		return false;
	}
};
