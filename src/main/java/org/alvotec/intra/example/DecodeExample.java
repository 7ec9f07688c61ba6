/*
 * Runs BlockDecision.decide and then ResidualDecoder.decodeBlocks for three blocks in turn, and
 * prints each decision and the nonzero levels of each plane and transform. One SequenceBinDecoder
 * serves every call of both methods for all three blocks, so the scripted values must follow
 * exactly the order in which those calls read them. The zero-context Tables and the fixed Picture
 * are shared by every call as well. For each block decide must run first, because its result is an
 * input of decodeBlocks.
 */
package org.alvotec.intra.example;

import org.alvotec.intra.BlockDecision;
import org.alvotec.intra.ContextTables;
import org.alvotec.intra.DecoderState;
import org.alvotec.intra.ResidualDecoder;
import org.media.video.codec.BinDecoder;

/**
 * The shortest caller: decodes one block of each kind (one, two and four statuses) of a 16x16
 * 4:2:0 picture from a fixed sequence of bins and symbols, and prints the decisions and levels.
 */
public class DecodeExample {
    /** Gives the next value of the sequence for every bin and symbol. */
    static class SequenceBinDecoder implements BinDecoder {
        private final int[] values;
        private int next;

        SequenceBinDecoder(int... values) {
            this.values = values;
        }

        /**
         * Every decoder method goes through here, so each bin, bypass bin or symbol consumes
         * exactly one value. Running past the end throws rather than returning a made-up value,
         * while values left over at the end go unnoticed.
         */
        private int take() {
            if (next == values.length) {
                throw new IllegalStateException("sequence exhausted");
            }
            return values[next++];
        }

        /**
         * Offsets, contexts, Golomb parameters and predictors are all ignored, so the table
         * contents cannot change the output; only the number and order of calls can.
         */
        public int decodeSymbol(int offset, int[] contexts) {
            return take();
        }

        public int decodeBin(int context) {
            return take();
        }

        public int decodeBypass() {
            return take();
        }

        public int decodeWithPredictors(int golomb, int pred0, int pred1) {
            return take();
        }
    }

    /** All contexts 0; statuses take values 0 to 3. */
    static class Tables implements ContextTables {
        /**
         * The sizes follow ContextTables: statuses 0 to 3 on top and left, depth indexed by
         * CB_DEPTH_MAX 0 to 2, and skip by 0 to 2 flagged neighbours. Levels are indexed by depth,
         * chroma, intra, coefficient class 0 to 3 and neighbour context 0 to 2, each holding three
         * entries.
         */
        private final int[][][] status = new int[4][4][1];
        private final int[][] dc = new int[4][1];
        private final int[][][] depth = new int[3][2][1];
        private final int[] cbp = new int[1];
        private final int[] skip = new int[3];
        private final int[][][][][][] levels = new int[3][2][2][4][3][3];

        public int[][][] getStatusContexts() { return status; }
        public int[][] getDcContexts() { return dc; }
        public int[][][] getDepthContexts() { return depth; }
        public int[] getCbpContexts() { return cbp; }
        public int[] getSkipContexts() { return skip; }
        public int[][][][][][] getLevelContexts() { return levels; }
    }

    /** A 16x16 picture (2x2 units of 8 samples, 4x4 maps of 4 samples), 4:2:0, 8 bits, raster scans. */
    static class Picture implements DecoderState {
        private final int[] topStatus = new int[8];
        private final int[] leftStatus = new int[16];
        private final int[][] depthMap = new int[4][4];
        private final boolean[][] updateMap = new boolean[4][4];
        private final int[][] columnFlags = new int[3][4];
        private final int[][] rowFlags = new int[3][4];
        private final int[] levelMap = new int[256];
        private final int[][] raster = new int[3][];

        Picture() {
            for (int d = 0; d < 3; ++d) {
                // 16 << (d << 1) gives 16, 64 and 256 positions for depths 0, 1 and 2, and the
                // identity fill makes scan position i read coefficient i.
                raster[d] = new int[16 << (d << 1)];
                for (int i = 0; i < raster[d].length; ++i) {
                    raster[d][i] = i;
                }
            }
        }

        public boolean isCbpEnabled() { return true; }
        public boolean isCbpAllowed() { return true; }
        /**
         * Returns false for every value, so no coded-block value by itself marks a block as having
         * no residual.
         */
        public boolean hasFlag(int value, int flag) { return false; }
        public int getStartX() { return 0; }
        public int[] getTopStatus() { return topStatus; }
        public int[] getLeftStatus() { return leftStatus; }
        public int getMaxDepth() { return 4; }
        public int[][] getDepthMap() { return depthMap; }
        public boolean[][] getUpdateMap() { return updateMap; }
        public int getShiftX() { return 1; }
        public int getShiftY() { return 1; }
        public int getWidth() { return 2; }
        public int getHeight() { return 2; }
        /**
         * One identity order per depth, whatever the plane or transform index.
         */
        public int[] getScanOrder(int plane, int depth, int tuIdx) { return raster[depth]; }
        public int getScanType(int plane, int depth, int tuIdx) { return 0; }
        public int getBitDepth() { return 8; }
        public int[][] getColumnFlags() { return columnFlags; }
        public int[][] getRowFlags() { return rowFlags; }
        public int[] getLevelMap() { return levelMap; }
    }

    public static void main(String[] args) {
        SequenceBinDecoder source = new SequenceBinDecoder(
            // 8x8 block: coded-block 1, flag 0, depth 1, status 2, DC 1
            1, 0, 1, 2, 1,
            // Y: symbol 3 + suffix 1 = 4, sign +; continue 1, 0; 1, sign -; continue 0
            3, 1, 0, 1, 0, 1, 1, 0,
            // Cb: 2, sign +, continue 0; Cr: 1, sign -, continue 0
            2, 0, 0, 1, 1, 0,
            // 4x8 block: coded-block 0, flag 1 (no residual), statuses 1 and 3, DC 0
            0, 1, 1, 3, 0,
            // 4x4 block: coded-block 1, flag 0, statuses 0 1 2 3, DC 2
            1, 0, 0, 1, 2, 3, 2,
            // Y: symbol 9 + suffix 1010 = 41, sign -, continue 0; Cb: 1, +, 0; Cr: 0, then 1, +, 0
            9, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0);
        Tables tables = new Tables();
        Picture picture = new Picture();
        // In 4-sample units, blockIdx 3 is 2x2 (8x8 samples) at column 0, blockIdx 1 is 1x2 (4x8)
        // at column 2, and blockIdx 0 is 1x1 (4x4) at column 3. All three sit in row 0 and do not
        // overlap in the 4x4 maps.
        int[][] blocks = {{3, 0, 0}, {1, 2, 0}, {0, 3, 0}}; // blockIdx, x, y

        // The same picture arrays go to every call, so anything decide or decodeBlocks writes into
        // them is still there for the next block.
        for (int[] blk : blocks) {
            BlockDecision d = BlockDecision.decide(blk[1], blk[2], blk[0], source, tables, picture);
            ResidualDecoder r = ResidualDecoder.decodeBlocks(blk[1], blk[2], blk[0], source, tables, picture, d);
            System.out.printf("block %d at (%d,%d): coded %d, flag %b, depth %d, status %d, statuses %08x, DC %d%n",
                blk[0], blk[1], blk[2], d.getCbp(), d.getSkip(), d.getDepth(), d.getStatus(), d.getStatuses(), d.getDc());
            int[][][] levels = r.getLevels();
            for (int plane = 0; plane < 3; ++plane) {
                for (int tu = 0; tu < levels[plane].length; ++tu) {
                    // Null slots are skipped, so only transforms that received a level array are
                    // printed.
                    if (levels[plane][tu] != null) {
                        System.out.println("  " + "Y Cb Cr".split(" ")[plane] + " tu " + tu + ": " + nonZero(levels[plane][tu]));
                    }
                }
            }
        }
    }

    /**
     * Lists the nonzero entries as index=value, adding a separator only once something follows the
     * opening brace; for {0, 4, 0, -1} the result is {1=4, 3=-1} of 4.
     */
    private static String nonZero(int[] levels) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < levels.length; ++i) {
            if (levels[i] != 0) {
                s.append(s.length() > 1 ? ", " : "").append(i).append('=').append(levels[i]);
            }
        }
        return s.append("} of ").append(levels.length).toString();
    }
}
