/*
 * Runs a polling loop that takes read requests and write completions from devices and routes them
 * to per-source queues, which hand them on to sinks. A Builder collects devices, sources,
 * per-device counts and per-source read and write bindings, then turns them into arrays. run opens
 * every source, initializes every device with one shared tracker and builds the routes. Each pass
 * then polls each device for at most one read and one write and lets each queue dispatch at most
 * one request. The loop stops once every device is done reading and writing, after flushing all
 * queues; devices and sources are closed even if a pass throws.
 */
package org.app.core.scheduling;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.app.util.Clock;
import org.app.util.IntList;

public class Scheduler {

    static final int MAX_INFLIGHT = 7;
    /**
     * Per-source stage lists, indexed like sources; each list seeds the stage chain of that
     * source's queue.
     */
    private List<Stage>[] pending;
    private Slot[] readSlots;
    private Slot[] writeSlots;
    /**
     * Per-device values handed to Device.setLimit before the loop starts; the builder's default is
     * 0.
     */
    private int[] quotas;
    /**
     * Per-device cap on requests read in run; once reads[i] reaches it, the device is marked
     * read-done. The builder's default is Integer.MAX_VALUE.
     */
    private int[] limits;
    private Device[] devices;
    private Sink[] sources;

    private Scheduler(Device[] devices,
                      Sink[] sources,
                      Slot[] readSlots,
                      Slot[] writeSlots,
                      List<Stage>[] pending,
                      int[] quotas,
                      int[] limits) {
        this.pending = pending;
        this.readSlots = readSlots;
        this.writeSlots = writeSlots;
        this.quotas = quotas;
        this.limits = limits;
        this.devices = devices;
        this.sources = sources;
    }

    public void run() throws IOException {
        Tracker tracker = new SimpleTracker();

        // readRoute[d] lists the queues fed by device d's reads, and writeRoute[d] the queues fed
        // by its completions; one queue can appear in both.
        List<DeviceQueue>[] readRoute = new List[devices.length];
        List<DeviceQueue>[] writeRoute = new List[devices.length];

        // Set when at least one slot bound to the device does not merge; such a device is then
        // read through nextRead or nextWrite even if it is a DirectDevice.
        boolean[] readUnmerged = new boolean[devices.length];
        boolean[] writeUnmerged = new boolean[devices.length];
        // Done flags stop polling per device; the loop exits only when both flags are set for
        // every device.
        boolean[] readDone = new boolean[devices.length];
        boolean[] writeDone = new boolean[devices.length];

        DeviceQueue[] queues = new DeviceQueue[sources.length];
        int[] reads = new int[devices.length];

        for (int i = 0; i < devices.length; ++i) {
            readRoute[i] = new ArrayList<>();
            writeRoute[i] = new ArrayList<>();
        }

        for (int i = 0; i < sources.length; ++i) {
            sources[i].open();
        }

        // Every device gets the single tracker created above, so handles tracked and released by
        // run and by the queues go through the same tracker.
        for (int i = 0; i < devices.length; ++i) {
            devices[i].init(tracker);
            devices[i].setLimit(quotas[i]);
        }

        for (int i = 0; i < sources.length; ++i) {
            DeviceQueue queue = new DeviceQueue(sources[i],
                                                readSlots[i].merge,
                                                writeSlots[i].merge,
                                                pending[i],
                                                tracker);
            queues[i] = queue;
            // Slot.device is a device index, so each configured bound must be below devices.length.
            if (devices[readSlots[i].device].canRead()) {
                readRoute[readSlots[i].device].add(queue);
                if (!readSlots[i].merge) {
                    readUnmerged[readSlots[i].device] = true;
                }
            } else {
                readDone[readSlots[i].device] = true;
            }
            if (devices[writeSlots[i].device].canWrite()) {
                writeRoute[writeSlots[i].device].add(queue);
                if (!writeSlots[i].merge) {
                    writeUnmerged[writeSlots[i].device] = true;
                }
            } else {
                writeDone[writeSlots[i].device] = true;
            }
        }

        try {
            do {
                for (int i = 0; i < devices.length; i++) {
                    Device dev = devices[i];
                    // Read only when every queue fed by this device can take more input.
                    boolean mayRead = !readDone[i];
                    for (DeviceQueue q : readRoute[i]) {
                        // A queue qualifies if it is below its dispatch threshold, already has a
                        // due completion, or device i's writes are finished. Example: a batching
                        // queue holding 3 ready requests counts as idle, since 3 < 5, and lets
                        // reading continue.
                        mayRead &= (q.isIdle() || q.hasDue() || writeDone[i]);
                    }
                    if (mayRead) {
                        Request req;
                        // Reaching the cap ends reading for this device without taking another
                        // request.
                        if (reads[i] >= limits[i]) {
                            req = null;
                            readDone[i] = true;
                        } else if (!readUnmerged[i] && dev instanceof DirectDevice) {
                            org.app.util.data.Job j = ((DirectDevice) dev).readRequest();
                            if (j == null) {
                                readDone[i] = true;
                            } else {
                                reads[i]++;
                            }
                            req = new Request(j, null);
                        } else {
                            req = dev.nextRead();
                            if (req == null) {
                                readDone[i] = true;
                            } else {
                                reads[i]++;
                                report((int) req.getRequest().index(), 0, req.getRequest());
                            }
                        }

                        // Once a device's reads end, its queues are also dropped from every write
                        // route, so they get no further completions; what they already hold is
                        // still dispatched and flushed.
                        if (readDone[i]) {
                            for (DeviceQueue q : readRoute[i]) {
                                for (int k = 0; k < writeRoute.length; ++k) {
                                    writeRoute[k].remove(q);
                                }
                            }
                            readRoute[i].clear();
                        }

                        // The same request object goes to every queue fed by this device; each
                        // queue's enqueue tracks the handle before run releases it here.
                        if (req != null) {
                            for (DeviceQueue q : readRoute[i]) {
                                q.enqueue(req, dev.clock());
                            }
                            if (req.getHandle() != null) {
                                tracker.release(req.getHandle());
                            }
                        }
                    }

                    // Writes are polled only while some queue is routed from this device; an empty
                    // route marks its writes done at once.
                    if (!writeRoute[i].isEmpty()) {
                        Completion completion;
                        // As with reads, the direct path is used only when no write slot bound to
                        // this device is unmerged.
                        if (!writeUnmerged[i] && dev instanceof DirectDevice) {
                            org.app.util.data.Job j = ((DirectDevice) dev).writeRequest();
                            if (j == null) {
                                writeDone[i] = true;
                                completion = null;
                            } else {
                                completion = new Completion(null, j);
                            }
                        } else {
                            completion = dev.nextWrite();
                            if (completion == null) {
                                writeDone[i] = true;
                            }
                        }

                        if (completion != null) {
                            // Each routed queue gets the completion plus the device's current
                            // cursor, which that queue then uses for merged completions.
                            for (DeviceQueue q : writeRoute[i]) {
                                q.addCompleted(completion, dev.cursor());
                            }
                        }
                    } else {
                        writeDone[i] = true;
                    }
                }

                // Each queue dispatches at most one ready request per pass, after all devices have
                // been polled once.
                for (int i = 0; i < queues.length; i++) {
                    queues[i].dispatchOne();
                }

                boolean allFinished = true;
                for (int i = 0; i < devices.length; i++) {
                    allFinished &= (readDone[i] & writeDone[i]);
                }
                // When all devices are done, remaining requests and completions are flushed before
                // leaving the loop.
                if (allFinished) {
                    for (int i = 0; i < queues.length; i++) {
                        queues[i].flushAll();
                    }
                    break;
                }
            } while (true);
        } finally {
            for (int i = 0; i < devices.length; i++) {
                devices[i].close();
            }
            for (int i = 0; i < sources.length; i++) {
                sources[i].close();
            }
        }
    }

    // Prints progress every 100 requests.
    private void report(int index, int dev, org.app.util.data.Job j) {
        // Prints only when the index is a multiple of 100, overwriting the same console line
        // through the carriage return.
        if (index % 100 == 0) {
            System.out.print(String.format("[%6d]\r", index));
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The lists are parallel by index: devices with readCounts and writeCounts, sources with
         * readSlots, writeSlots and pending.
         */
        private List<Device> devices = new ArrayList<>();
        private List<Sink> sources = new ArrayList<>();
        private List<List<Stage>> pending = new ArrayList<>();
        private IntList readCounts = new IntList(20);
        private IntList writeCounts = new IntList(20);
        private List<Slot> readSlots = new ArrayList<>();
        private List<Slot> writeSlots = new ArrayList<>();

        /**
         * sink is a source index; addSource must have been called for it first, or the list lookup
         * throws IndexOutOfBoundsException.
         */
        public Builder addPending(int sink, Stage stage) {
            pending.get(sink).add(stage);
            return this;
        }

        /**
         * Replaces the default of 0 stored by addDevice; the value ends up as the device's
         * setLimit argument.
         */
        public Builder setReadCount(int dev, int count) {
            readCounts.set(dev, count);
            return this;
        }

        /**
         * Replaces the default Integer.MAX_VALUE stored by addDevice; the value ends up as the cap
         * on reads taken from the device in run.
         */
        public Builder setWriteCount(int dev, int count) {
            writeCounts.set(dev, count);
            return this;
        }

        public Builder addDevice(Device dev) {
            devices.add(dev);
            readCounts.add(0);
            writeCounts.add(Integer.MAX_VALUE);
            return this;
        }

        /**
         * A new source is bound to device 0 for reading and writing, without merging, until
         * setReadBound or setWriteBound replaces its slot.
         */
        public Builder addSource(Sink sink) {
            sources.add(sink);
            readSlots.add(new Slot(0, false));
            writeSlots.add(new Slot(0, false));
            pending.add(new ArrayList<>());
            return this;
        }

        /**
         * dev is the device index. merge turns on batching for the source's queue.
         */
        public Builder setReadBound(int dev, int source, boolean merge) {
            // source must be an index already created by addSource.
            readSlots.set(source, new Slot(dev, merge));
            return this;
        }

        public Builder setWriteBound(int dev, int source, boolean merge) {
            writeSlots.set(source, new Slot(dev, merge));
            return this;
        }

        /**
         * Arrays keep the builder's positional order, so indexes used while building stay valid;
         * readCounts become quotas and writeCounts become limits.
         */
        public Scheduler build() {
            return new Scheduler(
                    devices.toArray(new Device[0]),
                    sources.toArray(new Sink[0]),
                    readSlots.toArray(new Slot[0]),
                    writeSlots.toArray(new Slot[0]),
                    pending.toArray(new List[0]),
                    readCounts.toArray(),
                    writeCounts.toArray());
        }
    }

    /**
     * A device index plus the merge flag for one source's read or write binding.
     */
    private static class Slot {
        private int device;
        private boolean merge;

        public Slot(int device, boolean merge) {
            this.device = device;
            this.merge = merge;
        }
    }

    /**
     * Holds one source's ready requests and pending completions and passes them to its sink;
     * completions whose time lies below the next request's time plus STALE_RATIO go out before
     * that request.
     */
    private static class DeviceQueue {
        /**
         * Time margin: a completion goes before a request only if its time is below the request's
         * time plus 0.2, and it counts as due once it reaches that sum.
         */
        private static final double STALE_RATIO = 0.2;
        /**
         * In batching mode, nothing is dispatched until at least this many requests are ready.
         */
        private static final int minBatch = 5;
        /**
         * Built on the first enqueue from that clock's tag and never rebuilt.
         */
        private List<Stage> stageChain;
        private Clock clock;
        /**
         * Cursor from the latest addCompleted, passed with completions to a merging sink.
         */
        private org.app.util.Cursor lastCursor;
        private LinkedList<Request> ready;
        private LinkedList<Completion> completed;
        private Sink sink;
        /**
         * Set from the read slot's merge flag; controls how requests are chosen and sent.
         */
        private boolean batching;
        /**
         * Set from the write slot's merge flag; controls how completions reach a MergingSink.
         */
        private boolean merging;
        private List<Stage> stages;
        private Tracker tracker;

        public DeviceQueue(
                Sink sink,
                boolean batching, boolean merging,
                List<Stage> stages, Tracker tracker) {
            ready = new LinkedList<>();
            completed = new LinkedList<>();
            this.sink = sink;
            this.batching = batching;
            this.merging = merging;
            this.stages = stages;
            this.tracker = tracker;
        }

        // Builds the stage chain, inserting markers where consecutive tags do not line up.
        private List<Stage> buildChain(org.app.util.data.Tag tag, List<Stage> stages, Sink sink) {
            List<Stage> chain = new ArrayList<>();
            for (Stage stage : stages) {
                org.app.util.data.Tag start = stage.startTag();
                // Example: under clock tag A, a stage starting at B that A does not cover gets a
                // Marker(B) before it; if that stage ends at C, the next stage is checked against
                // C, while an end tag of NONE keeps the current tag.
                if (!tag.covers(start)) {
                    chain.add(new org.app.core.scheduling.stages.Marker(start));
                }
                chain.add(stage);
                if (stage.endTag() != org.app.util.data.Tag.NONE) {
                    tag = stage.endTag();
                }
            }
            org.app.util.data.Tag tail = sink.tailTag();
            // The tail tag is compared by reference rather than with covers, and a null tail adds
            // nothing.
            if (tail != null) {
                if (tail != tag) {
                    chain.add(new org.app.core.scheduling.stages.Marker(tail));
                }
            }
            return chain;
        }

        public void dispatchOne() throws IOException {
            if (ready.size() <= 0 || batching && ready.size() < minBatch) return;
            // hasDue checks against the first ready request, even when batching later picks a
            // different one.
            if (!hasDue()) return;

            Request next = ready.get(0);

            // In batching mode, dispatch the request with the lowest index first.
            if (batching) {
                for (Request r : ready) {
                    if (r.getRequest().index() < next.getRequest().index()) {
                        next = r;
                    }
                }
            }

            // Completions are drained from the front while their time is below the chosen
            // request's time plus STALE_RATIO. Example: with a request time of 10.0, completions
            // at 9.5 and 10.1 are sent and one at 10.3 stops the drain.
            int count = completed.size();
            for (int i = 0; i < count; ++i) {
                Completion completion = completed.get(0);
                double tm = completion.job().time();
                if (tm < next.getRequest().time() + STALE_RATIO) {
                    completed.remove(0);
                    // A MergingSink gets the job with the last cursor only when merging is on;
                    // otherwise the plain accept is used.
                    if (!merging || !(sink instanceof MergingSink)) {
                        sink.accept(completion);
                    } else {
                        ((MergingSink) sink).accept(completion.job(), lastCursor);
                    }
                } else {
                    break;
                }
            }
            // Removal matches by identity, since Request does not override equals.
            ready.remove(next);

            // A batching queue with a MergingSink passes the raw job with the clock; otherwise the
            // handle is resolved through the stage chain, sent in a new Request, and the final
            // entry released.
            if (batching && sink instanceof MergingSink) {
                ((MergingSink) sink).accept(next.getRequest(), clock);
            } else {
                Tracker.Entry entry = resolve(next);
                sink.accept(new Request(next.getRequest(), entry));
                tracker.release(entry);
            }
        }

        /**
         * Each stage resolves the current entry's tag; a non-null result replaces the entry and
         * the previous one is released, while null keeps it. The returned entry is still held, so
         * the caller releases it.
         */
        private Tracker.Entry resolve(Request request) {
            Tracker.Entry entry = request.getHandle();
            for (Stage stage : stageChain) {
                Tracker.Entry resolved = stage.resolve(
                        entry.tag(),
                        tracker);
                if (resolved == null) {
                    resolved = entry;
                } else {
                    tracker.release(entry);
                }
                entry = resolved;
            }
            return entry;
        }

        /**
         * Picks the ready request with the latest time, with ties going to the later one in the
         * list. Completions are sent in order until one is later than that time, then every ready
         * request is sent in list order rather than by index. With nothing ready, every completion
         * is sent.
         */
        public void flushAll() throws IOException {
            Request last = null;
            for (Request r : ready) {
                if (last == null || r.getRequest().time() >= last.getRequest().time()) {
                    last = r;
                }
            }
            if (last != null) {
                for (Completion completion : completed) {
                    double tm = completion.job().time();
                    if (tm > last.getRequest().time()) {
                        break;
                    }

                    if (!merging || !(sink instanceof MergingSink)) {
                        sink.accept(completion);
                    } else {
                        ((MergingSink) sink).accept(completion.job(), lastCursor);
                    }
                }
                for (Request r : ready) {
                    if (r == null) continue;
                    if (!batching || !(sink instanceof MergingSink)) {
                        Tracker.Entry entry = resolve(r);
                        sink.accept(new Request(r.getRequest(), entry));
                        tracker.release(entry);
                    } else {
                        ((MergingSink) sink).accept(r.getRequest(), clock);
                    }
                }
            } else {
                for (Completion completion : completed) {
                    if (!merging || !(sink instanceof MergingSink)) {
                        sink.accept(completion);
                    } else {
                        ((MergingSink) sink).accept(completion.job(), lastCursor);
                    }
                }
            }
        }

        /**
         * Records the device clock on every call; only the first call builds the stage chain from
         * that clock's tag.
         */
        public void enqueue(Request req, Clock clock) {
            if (req.getHandle() != null) {
                tracker.track(req.getHandle());
            }
            ready.add(req);
            this.clock = clock;
            if (stageChain == null) {
                stageChain = buildChain(this.clock.tag(), stages, sink);
            }
        }

        public void addCompleted(Completion completion, org.app.util.Cursor cursor) {
            completed.add(completion);
            this.lastCursor = cursor;
        }

        /**
         * Uses the same threshold that makes dispatchOne return early.
         */
        public boolean isIdle() {
            return ready.size() <= 0 || batching && ready.size() < minBatch;
        }

        /**
         * True once any completion reaches the first ready request's time plus STALE_RATIO; needs
         * at least one ready request. Example: with a first time of 4.0, a completion at 4.5 is
         * due and one at 4.1 is not.
         */
        public boolean hasDue() {
            boolean due = false;
            Request next = ready.get(0);
            for (Completion completion : completed) {
                double tm = completion.job().time();
                if (tm >= next.getRequest().time() + STALE_RATIO) {
                    due = true;
                    break;
                }
            }
            return due;
        }
    }
}
