// Stand-in for the caller's bin decoder, which is not served: only the members the decoder calls.
package org.media.video.codec;

public interface BinDecoder {
    /** Decodes one symbol of the kind given by offset, using the given contexts. */
    int decodeSymbol(int offset, int[] contexts);

    /** Decodes one bin with the given context. */
    int decodeBin(int context);

    /** Decodes one equiprobable bin. */
    int decodeBypass();

    /** Decodes one level symbol (0 to 10) from two predictors. */
    int decodeWithPredictors(int golomb, int pred0, int pred1);
}
