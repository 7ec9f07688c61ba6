/*
 * Checks BlockDecision.decide against Doubles fakes: a Script that supplies values in sequence and
 * logs each read in calls, shared Tables, and a State holding neighbour flags and 16x16 depth and
 * update maps. Each test compares the read log, the returned fields and how decide writes the
 * block footprint into State.
 */
package org.alvotec.intra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class BlockDecisionTest {
    /**
     * JUnit makes a new instance for each test method, so tables and state start fresh every time.
     */
    private final Doubles.Tables tables = new Doubles.Tables();
    private final Doubles.State state = new Doubles.State();

    @Test
    public void decideReadsItsBinsInOrderAndFillsTheFootprint() {
        // blockIdx 4 is 2x4 units with CB_DEPTH_MAX 1. At (1, 2) the left neighbour is flagged (skip ctx 1)
        // and counts as depth 1; top depth 0 + 1 is not above 1, so the depth ctx is 0.
        state.updateMap[2][0] = true;
        // The values line up with the assertions below: cbp 5, a clear skip bin 0, depth 1, status
        // 3 and dc 6.
        Doubles.Script source = new Doubles.Script(5, 0, 1, 3, 6);
        BlockDecision d = BlockDecision.decide(1, 2, 4, source, tables, state);

        assertEquals(Arrays.asList("sym1:400", "bin501", "sym3:310", "sym0:100", "sym0:203"), source.calls);
        assertEquals(Arrays.asList(5, 1, 3, 3, 0, 6),
            Arrays.asList(d.getCbp(), d.getDepth(), d.getStatus(), state.topStatus[1], d.getStatuses(), d.getDc()));
        assertFalse(d.getSkip());
        // Depth 1 must cover only the 2-wide, 4-tall footprint at x 1..2 and y 2..5. updateMap
        // keeps only the cell seeded at row 2, column 0.
        for (int y = 0; y < 16; ++y) {
            for (int x = 0; x < 16; ++x) {
                boolean inside = y >= 2 && y < 6 && x >= 1 && x < 3;
                assertEquals(inside ? 1 : 0, state.depthMap[y][x]);
                assertEquals(y == 2 && x == 0, state.updateMap[y][x]);
            }
        }
        // A set flag covers the same footprint.
        BlockDecision.decide(1, 2, 4, new Doubles.Script(5, 1, 1, 3, 6), tables, state);
        // With the flag set, the 8 footprint cells are marked in addition to the seeded cell, 9 in
        // all.
        assertEquals(9, Arrays.stream(state.updateMap).mapToLong(r -> countTrue(r)).sum());
        assertTrue(state.updateMap[5][2]);
    }

    @Test
    public void flaggedValueReadsNoSkipBin() {
        // At (0, 0) both neighbours are missing and count as maxDepth 2, so the depth ctx is 1.
        state.cbp = false;
        state.flagged = true;
        Doubles.Script source = new Doubles.Script(2, 1, 0);
        BlockDecision d = BlockDecision.decide(0, 0, 9, source, tables, state);
        assertEquals(Arrays.asList("sym4:321", "sym0:100", "sym0:201"), source.calls);
        assertEquals(Arrays.asList(0, 2, 1, 0), Arrays.asList(d.getCbp(), d.getDepth(), d.getStatus(), d.getDc()));
    }

    @Test
    public void quadPacksStatusesWithTheLastInTheLowByte() {
        BlockDecision four = BlockDecision.decide(0, 0, 0, new Doubles.Script(0, 0, 1, 2, 3, 4, 0), tables, state);
        // Four statuses 1 to 4 pack one per byte, with the first in the high byte, giving
        // 0x01020304; getStatus is the last one, 4. Block indexes 1 and 2 read two statuses,
        // giving 0x0506.
        assertEquals(0x01020304, four.getStatuses());
        assertEquals(4, four.getStatus());
        for (int blockIdx = 1; blockIdx <= 2; ++blockIdx) {
            BlockDecision two = BlockDecision.decide(0, 0, blockIdx, new Doubles.Script(0, 0, 5, 6, 0), tables, state);
            assertEquals(0x0506, two.getStatuses());
            assertEquals(6, two.getStatus());
        }
    }

    @Test
    public void quadStatusesTakeEarlierOnesAsContext() {
        Doubles.Script source = new Doubles.Script(0, 0, 1, 2, 3, 4, 0);
        BlockDecision.decide(0, 0, 0, source, tables, state);
        // Entries 2 to 5 of the log are the four status reads, each taken with a context that
        // depends on the statuses before it.
        assertArrayEquals(new Object[] {"sym0:100", "sym0:101", "sym0:110", "sym0:123"}, source.calls.subList(2, 6).toArray());
    }

    /**
     * Counts the set cells of one map row, which the stream above sums over all rows.
     */
    private static long countTrue(boolean[] row) {
        long n = 0;
        for (boolean b : row) n += b ? 1 : 0;
        return n;
    }
}
