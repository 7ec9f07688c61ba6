/*
 * Runs Schedulers built from the fakes and checks the shared log for the exact order of opens,
 * reads, writes, deliveries and closes, plus whether every tracked handle was released. Each test
 * builds its devices and sinks first, sets routing, counts or stages on the builder, and then
 * calls run once. The expected lists fix how completions are ordered around requests, how batches
 * are flushed, when reading stops and how everything closes after a failure.
 */
package org.app.core.scheduling;

import static org.app.core.scheduling.Fakes.job;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.app.core.scheduling.Fakes.Dev;
import org.app.core.scheduling.Fakes.MergeOut;
import org.app.core.scheduling.Fakes.Out;
import org.app.core.scheduling.Fakes.Step;
import org.app.util.data.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class SchedulerTest {
    /**
     * A run that never returns, such as a scheduler that keeps polling, fails after five seconds
     * and does not hang the build.
     */
    @Rule
    public final Timeout timeout = Timeout.seconds(5);
    /**
     * One list for every fake, so interleaving across the device and the sinks is checked in a
     * single assertion.
     */
    private final List<String> log = new ArrayList<>();

    @Test
    public void requestWaitsForDueCompletionAndFollowsEarlierOnes() throws IOException {
        // One request at time 1.0 and two completions, at 1.1 and 1.2.
        Dev dev = new Dev("d", log, job(1, 1.0)).writes(1.1, 1.2);
        Scheduler.builder().addDevice(dev).addSource(new Out("A", log)).build().run();
        // For a request at 1.0, 1.2 is due and 1.1 is not; 1.2 itself comes after the request.
        assertEquals(List.of("A open", "d read 1", "d write 1.1", "d write 1.2", "A done 1.1",
                             "A req 1", "A done 1.2", "d close", "A close"), log);
        // Zero means the hold taken in nextRead was given back after routing.
        assertEquals(0, dev.tracker.held());
    }

    @Test
    public void eachSourceGetsOnlyItsDevice() throws IOException {
        Dev d0 = new Dev("d0", log, job(1, 1.0)).writes(2.0);
        Dev d1 = new Dev("d1", log, job(2, 1.0)).writes(3.0);
        Out a = new Out("A", log);
        Out b = new Out("B", log);
        Scheduler.builder().addDevice(d0).addDevice(d1).addSource(a).addSource(b)
                .setReadBound(1, 1, false).setWriteBound(1, 1, false).build().run();
        assertTrue(log.containsAll(List.of("A req 1", "B req 2", "A done 2.0", "B done 3.0")));
        // Exactly four request or completion deliveries means no job reached both sinks.
        assertEquals(4, log.stream().filter(s -> s.matches("[AB] (req|done).*")).count());
    }

    @Test
    public void batchingWaitsForFiveAndHandsLowestIndexFirst() throws IOException {
        // Indices 5, 3, 4, 1, 2 arrive with rising times 1.0 to 5.0. The completion at 9.0 is
        // never delivered because it comes after the last request's time, 5.0.
        Dev dev = new Dev("d", log, job(5, 1.0), job(3, 2.0), job(4, 3.0), job(1, 4.0), job(2, 5.0)).writes(1.1, 9.0);
        MergeOut b = new MergeOut("B", log);
        Scheduler.builder().addDevice(dev).addSource(new Out("A", log)).addSource(b)
                .setReadBound(0, 0, true).setReadBound(0, 1, true).build().run();
        // Reading goes on while fewer than five wait; a plain sink gets resolved requests, a merging
        // one the bare job with the clock; the rest is flushed in arrival order.
        assertEquals(List.of("A open", "B open", "d read 5", "d write 1.1", "d read 3", "d write 9.0",
                             "d read 4", "d read 1", "d read 2", "A done 1.1", "A req 1", "B done 1.1", "B mreq 1",
                             "A req 5", "A req 3", "A req 4", "A req 2",
                             "B mreq 5", "B mreq 3", "B mreq 4", "B mreq 2", "d close", "A close", "B close"), log);
        // The clock passed with the bare jobs is the device itself.
        assertSame(dev, b.last);
    }

    @Test
    public void countsReachTheDeviceAndWriteCountStopsReading() throws IOException {
        Dev dev = new Dev("d", log, job(1, 1.0), job(2, 2.0), job(3, 3.0));
        // The read count reaches the device through setLimit. With the write count at 2, only two
        // of the three queued jobs are read.
        Scheduler.builder().addDevice(dev).setReadCount(0, 7).setWriteCount(0, 2)
                .addSource(new Out("A", log)).build().run();
        assertEquals(7, dev.limit);
        assertEquals(List.of("A open", "d read 1", "d read 2", "A req 1", "A req 2", "d close", "A close"), log);
    }

    @Test
    public void deviceThatCannotWriteIsFinishedWriting() throws IOException {
        Dev dev = new Dev("d", log, job(1, 1.0), job(2, 2.0)).writes(5.0);
        // The completion at 5.0 is never fetched, so the log has no "d write" line.
        dev.canWrite = false;
        Scheduler.builder().addDevice(dev).addSource(new Out("A", log)).build().run();
        assertEquals(List.of("A open", "d read 1", "d read 2", "A req 1", "A req 2", "d close", "A close"), log);
    }

    @Test
    public void stageChainInsertsMarkersAndReleasesReplacedEntries() throws IOException {
        Tag b = new Tag("b");
        Tag c = new Tag("c");
        Tag d = new Tag("d");
        Dev dev = new Dev("d", log, job(1, 1.0)).writes(1.5);
        Step step = new Step(b, c);
        Out withStage = new Out("A", log);
        withStage.tail = d;
        Out plain = new Out("B", log);
        Scheduler.builder().addDevice(dev).addSource(withStage).addSource(plain)
                .addPending(0, step).build().run();
        // dev -> Marker(b) -> step -> Marker(d); the plain sink keeps the device's handle.
        assertEquals(List.of(b), step.seen);
        // The entry A gets comes from the last marker, tagged d.
        assertSame(d, withStage.handles.get(0).tag());
        assertSame(dev.tag, plain.handles.get(0).tag());
        // Zero means the device's entries and the entries made by the markers and the step were
        // all released once replaced or delivered.
        assertEquals(0, dev.tracker.held());
    }

    @Test
    public void finalFlushDeliversCompletionsThenWaitingRequests() throws IOException {
        Dev dev = new Dev("d", log, job(1, 1.0), job(2, 2.0)).writes(1.1, 2.0);
        MergeOut a = new MergeOut("A", log);
        // With the write bound set for a merging sink, completions arrive as bare jobs with the
        // cursor (mdone), while requests still arrive through accept(Request) (req).
        Scheduler.builder().addDevice(dev).addSource(a).setWriteBound(0, 0, true).build().run();
        // 2.0 is not due for the request at 2.0, so both wait for the flush, which delivers
        // completions up to the last request's time; merged completions carry the cursor.
        assertEquals(List.of("A open", "d read 1", "d write 1.1", "d write 2.0", "A mdone 1.1", "A req 1",
                             "d read 2", "A mdone 2.0", "A req 2", "d close", "A close"), log);
        // The cursor passed with the merged completions is the device itself.
        assertSame(dev, a.last);
    }

    @Test
    public void devicesAndSinksCloseWhenASinkThrows() {
        Out a = new Out("A", log);
        a.fail = true;
        try {
            // d0's single request goes to A, which throws; d1 has nothing to read.
            Scheduler.builder().addDevice(new Dev("d0", log, job(1, 1.0)).writes(2.0))
                    .addDevice(new Dev("d1", log)).addSource(a).addSource(new Out("B", log))
                    .setReadBound(1, 1, false).build().run();
            fail("expected the sink's exception");
        } catch (IOException expected) {
            // The last four log entries show every device and then every sink closed, in the order
            // they were added, even though run threw.
            assertEquals(List.of("d0 close", "d1 close", "A close", "B close"), log.subList(log.size() - 4, log.size()));
        }
    }
}
