package org.alvotec.intra;

/** The caller's context tables. Each int[] is the context list handed to one BinDecoder call. */
public interface ContextTables {
    /** [top status][left status]: contexts of a status symbol. */
    int[][][] getStatusContexts();

    /** [status]: contexts of the DC symbol. */
    int[][] getDcContexts();

    /** [shape's CB_DEPTH_MAX][0 or 1]: contexts of the depth symbol. */
    int[][][] getDepthContexts();

    /** Contexts of the coded-block symbol. */
    int[] getCbpContexts();

    /** [flagged neighbours, 0 to 2]: bin context of the skip flag. */
    int[] getSkipContexts();

    /**
     * [depth][chroma ? 1 : 0][intra ? 1 : 0][coefficient class][neighbour context]: {continue bin
     * context, predictor 0, predictor 1}.
     */
    int[][][][][][] getLevelContexts();
}
