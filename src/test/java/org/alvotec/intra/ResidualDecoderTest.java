package org.alvotec.intra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;

public class ResidualDecoderTest {
    private final Doubles.Tables tables = new Doubles.Tables();
    private final Doubles.State state = new Doubles.State();

    private int[] levels(int depVal, int... script) {
        return ResidualDecoder.decodeLevels(0, 0, 0, depVal, 0, false, new Doubles.Script(script), tables, state);
    }

    @Test
    public void decodeBlocksSizesEachPlaneAndSkipsUnitsPastTheEdge() {
        // 8x8 block at depth 1 in the last 8-sample column of a 4:2:0 picture 16 samples wide.
        state.width = 2;
        BlockDecision d = new BlockDecision(0, false, 1, 0, 0, 0);
        int[][][] l = ResidualDecoder.decodeBlocks(2, 0, 3, new Doubles.Script(7, 0, 0, 1, 1, 0), tables, state, d).getLevels();
        assertEquals(4, l[0].length);
        assertEquals(-16, l[0][0][0]);
        assertNull(l[0][1]);
        assertEquals(Arrays.asList(1, 16, 1, 16), Arrays.asList(l[1].length, l[1][0].length, l[2].length, l[2][0].length));

        // A 64x64 block in 4:4:4 keeps its own size for chroma and has no units past a 4x4 picture.
        state.shiftX = state.shiftY = 0;
        state.width = state.height = 1;
        l = ResidualDecoder.decodeBlocks(0, 0, 12, new Doubles.Script(), tables, state, new BlockDecision(0, false, 2, 0, 0, 0)).getLevels();
        assertEquals(256, l[2].length);
        assertEquals(256, l[2][0].length);
        assertNull(l[2][4]);
        // A set flag decodes nothing.
        l = ResidualDecoder.decodeBlocks(0, 0, 0, new Doubles.Script(1), tables, state, new BlockDecision(0, true, 0, 0, 0, 0)).getLevels();
        assertNull(l[0][0]);
    }

    @Test
    public void unitsSitAtTheirPlanesPositions() {
        // Block at 4-sample column 4: luma flag 4 and Cb flag 2 give the first coefficient context 1.
        state.columnFlags[0][4] = 1;
        state.columnFlags[1][2] = 1;
        Doubles.Script source = new Doubles.Script(1, 0, 0, 1, 0, 0, 1, 0, 0);
        ResidualDecoder.decodeBlocks(4, 0, 0, source, tables, state, new BlockDecision(0, false, 0, 0, 0, 0));
        assertEquals(Arrays.asList("level1", "level1", "level0"),
            Arrays.asList(source.calls.get(0), source.calls.get(3), source.calls.get(6)));
    }

    @Test
    public void levelsStopAtContinueZeroAndNegateOnBypassOne() {
        // 2 +, continue, 0, 1 -, continue 0: the continue flag follows non-zero levels only.
        Doubles.Script source = new Doubles.Script(2, 0, 1, 0, 1, 1, 0, 5);
        int[] l = ResidualDecoder.decodeLevels(0, 0, 0, 1, 0, false, source, tables, state);
        assertEquals(64, l.length);
        assertArrayEquals(new int[] {2, 0, -1, 0}, Arrays.copyOf(l, 4));
        assertEquals(Arrays.asList("level0", "bypass", "bin900", "level0", "level0", "bypass", "bin900"), source.calls);
    }

    @Test
    public void escapeSuffixBinsAreWeightedMostSignificantFirst() {
        // Symbol 8: base 23, three bins; symbol 10 at bit depth 10 adds bins of 1 << 15 and 1 << 14.
        assertEquals(23 + 4, levels(0, 8, 1, 0, 0, 0, 0)[0]);
        assertEquals(23 + 1, levels(0, 8, 0, 0, 1, 0, 0)[0]);
        state.bitDepth = 10;
        int[] bins = new int[19];
        bins[0] = 10;
        bins[1] = 1;
        bins[3] = 1;
        assertEquals(47 + (1 << 15) + (1 << 13), levels(0, bins)[0]);
    }

    @Test
    public void contextIndexWorkedExample() {
        // depVal 1, pidx 19: neighbours 11 and 18, (3 + 1 + 4) >> 1 = 4.
        state.levelMap[11] = 3;
        state.levelMap[18] = 4;
        state.scan = new int[64];
        state.scan[0] = 19;
        Doubles.Script source = new Doubles.Script();
        ResidualDecoder.decodeLevels(0, 0, 0, 1, 0, false, source, tables, state);
        assertEquals("level4", source.calls.get(0));

        // Scan type 2, pidx 3 in the first row: both neighbours are the left one, (2 + 1 + 2) >> 1.
        state.scanType = 2;
        state.levelMap[2] = 2;
        state.scan[0] = 3;
        source = new Doubles.Script();
        ResidualDecoder.decodeLevels(0, 0, 0, 1, 0, false, source, tables, state);
        assertEquals("level2", source.calls.get(0));
    }
}
