/*
 * Test doubles for the residual decoder tests. Script stands in for the bin decoder: it returns a
 * fixed list of values and logs every call, so a test can check both the decoded result and the
 * contexts that were used. Tables fills every context table with numbers that spell out their own
 * indices, so each logged context shows which slot was chosen. State is a DecoderState whose
 * package fields a test sets before each call; each getter returns the field as is.
 */
package org.alvotec.intra;

import java.util.ArrayList;
import java.util.List;
import org.media.video.codec.BinDecoder;

/** Test doubles: a scripted, recording bin decoder and tables and state whose contexts name themselves. */
class Doubles {
    /** Returns the scripted values in turn, then 0; records each call as "kind:offset/context:first context". */
    static class Script implements BinDecoder {
        /**
         * One string per call, in call order; tests compare the whole list or pick entries by
         * position.
         */
        final List<String> calls = new ArrayList<>();
        private final int[] values;
        /**
         * Position in values. Once the script runs out, every call returns 0, so an empty Script
         * decodes zeros throughout.
         */
        private int next;

        Script(int... values) {
            this.values = values;
        }

        private int take(String call) {
            calls.add(call);
            return next < values.length ? values[next++] : 0;
        }

        public int decodeSymbol(int offset, int[] contexts) {
            // Only the first context is logged. With offset 3 and contexts {123}, the entry is
            // "sym3:123".
            return take("sym" + offset + ":" + contexts[0]);
        }

        public int decodeBin(int context) {
            return take("bin" + context);
        }

        public int decodeBypass() {
            return take("bypass");
        }

        public int decodeWithPredictors(int golomb, int pred0, int pred1) {
            // Only pred0 goes into the log. Tables sets pred0 to the neighbour context, so
            // "level4" means neighbour context 4 was chosen.
            return take("level" + pred0);
        }
    }

    /** Status contexts are 100 + 10 * top + left, DC 200 + status, depth 300 + 10 * max + ctx, level predictor 0 the neighbour context. */
    static class Tables implements ContextTables {
        /**
         * Sized for depths 0 to 2, two chroma values, two intra values, four coefficient classes
         * and eight neighbour contexts; any index past these throws.
         */
        final int[][][][][][] levels = new int[3][2][2][4][8][3];

        Tables() {
            for (int[][][][][] a : levels) for (int[][][][] b : a) for (int[][][] c : b) for (int[][] d : c) {
                for (int w = 0; w < d.length; ++w) {
                    // Each leaf is {900, w, w}, so every continue bin logs as "bin900" and both
                    // predictors equal the neighbour context w.
                    d[w] = new int[] {900, w, w};
                }
            }
        }

        public int[][][] getStatusContexts() {
            int[][][] cfg = new int[8][8][];
            // For example, top status 2 and left status 3 give context 123.
            for (int a = 0; a < 8; ++a) for (int b = 0; b < 8; ++b) cfg[a][b] = new int[] {100 + 10 * a + b};
            return cfg;
        }

        public int[][] getDcContexts() {
            int[][] cfg = new int[8][];
            for (int m = 0; m < 8; ++m) cfg[m] = new int[] {200 + m};
            return cfg;
        }

        public int[][][] getDepthContexts() {
            // Indexed [max][ctx] to give 300 + 10 * max + ctx; [1][1] is 311.
            return new int[][][] {{{300}, {301}}, {{310}, {311}}, {{320}, {321}}};
        }

        public int[] getCbpContexts() {
            return new int[] {400};
        }

        public int[] getSkipContexts() {
            // Index 0 to 2 is the count of flagged neighbours, which gives contexts 500 to 502.
            return new int[] {500, 501, 502};
        }

        public int[][][][][][] getLevelContexts() {
            return levels;
        }
    }

    /** A picture of width x height units of 8 samples; maps are 16x16 units of 4 samples. */
    static class State implements DecoderState {
        /**
         * By default the picture is 4x4 units of 8 samples (32x32 samples), 4:2:0 with 8-bit
         * samples; scan type 0 uses both neighbours.
         */
        int width = 4, height = 4, shiftX = 1, shiftY = 1, maxDepth = 4, bitDepth = 8, scanType;
        boolean cbp = true, flagged;
        final int[] topStatus = new int[32], leftStatus = new int[16], levelMap = new int[256];
        final int[][] depthMap = new int[16][16], columnFlags = new int[3][32], rowFlags = new int[3][32];
        final boolean[][] updateMap = new boolean[16][16];
        int[] scan;

        public boolean isCbpEnabled() { return cbp; }
        public boolean isCbpAllowed() { return true; }
        /**
         * Ignores its arguments, so the single field flagged decides for every block whether it
         * has residual.
         */
        public boolean hasFlag(int value, int flag) { return flagged; }
        public int getStartX() { return 0; }
        public int[] getTopStatus() { return topStatus; }
        public int[] getLeftStatus() { return leftStatus; }
        public int getMaxDepth() { return maxDepth; }
        public int[][] getDepthMap() { return depthMap; }
        public boolean[][] getUpdateMap() { return updateMap; }
        public int getShiftX() { return shiftX; }
        public int getShiftY() { return shiftY; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getScanType(int plane, int depth, int tuIdx) { return scanType; }
        public int getBitDepth() { return bitDepth; }
        public int[][] getColumnFlags() { return columnFlags; }
        public int[][] getRowFlags() { return rowFlags; }
        public int[] getLevelMap() { return levelMap; }

        /**
         * When set, scan is used for every plane, depth and unit.
         */
        public int[] getScanOrder(int plane, int depth, int tuIdx) {
            if (scan != null) {
                return scan;
            }
            // The length is 16 * 4^depth: 16 at depth 0, 64 at depth 1, 256 at depth 2. The order
            // is the identity raster.
            int[] raster = new int[16 << (depth << 1)];
            for (int i = 0; i < raster.length; ++i) raster[i] = i;
            return raster;
        }
    }
}
