/*
 * Builds a Scheduler from two in-memory devices, two printing sources (the second of them a
 * merging sink) and a Scale stage, and runs it. Each MemoryDevice hands out its read list in order
 * as requests, each with a fresh RAW handle that is tracked once on the tracker given to init. Its
 * write list comes out as completions with no handle. Scale swaps a handle for a new tracked
 * SCALED one, and the sinks print what reaches them, including the tag of each request's handle.
 */
package org.app.core.scheduling.example;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.app.core.scheduling.Completion;
import org.app.core.scheduling.Device;
import org.app.core.scheduling.MergingSink;
import org.app.core.scheduling.Request;
import org.app.core.scheduling.Scheduler;
import org.app.core.scheduling.Sink;
import org.app.core.scheduling.Stage;
import org.app.core.scheduling.Tracker;
import org.app.util.Clock;
import org.app.util.Cursor;
import org.app.util.data.Job;
import org.app.util.data.Tag;

/** Two in-memory devices feeding a sink with a stage and a merging sink. */
public class SchedulerExample {
    static final Tag RAW = new Tag("raw");
    static final Tag SCALED = new Tag("scaled");

    /**
     * at sets the stamp equal to the index, so ordering by stamp and picking the lowest index
     * agree.
     */
    record Item(long stamp, long index, double time) implements Job {
        static Item at(long index, double time) {
            return new Item(index, index, time);
        }
    }

    /** Hands out its reads as tracked requests and its writes as completions. */
    static class MemoryDevice implements Device, Clock, Cursor {
        private final Deque<Item> reads;
        private final Deque<Item> writes;
        /**
         * Set by init; nextRead tracks on it, so init must run before the first read.
         */
        private Tracker tracker;

        MemoryDevice(List<Item> reads, List<Item> writes) {
            this.reads = new ArrayDeque<>(reads);
            this.writes = new ArrayDeque<>(writes);
        }

        public void init(Tracker tracker) { this.tracker = tracker; }
        public void setLimit(int limit) { }
        public boolean canRead() { return !reads.isEmpty(); }
        public boolean canWrite() { return !writes.isEmpty(); }
        public Clock clock() { return this; }
        public Cursor cursor() { return this; }
        /**
         * As the device's Clock, RAW is the tag each stage chain starts from, and it is the tag
         * Scale's startTag asks for.
         */
        public Tag tag() { return RAW; }
        public void close() { }

        public Request nextRead() {
            Item job = reads.poll();
            if (job == null) {
                return null;
            }
            // Each call makes a new lambda, so every request carries a handle with its own
            // identity, held once here before the request is returned, as Device requires.
            Tracker.Entry handle = () -> RAW;
            tracker.track(handle);
            return new Request(job, handle);
        }

        public Completion nextWrite() {
            Item job = writes.poll();
            // Completions carry no handle, which Completion allows.
            return job == null ? null : new Completion(null, job);
        }
    }

    /** Prints what it receives. */
    static class PrintSink implements Sink {
        final String name;

        PrintSink(String name) { this.name = name; }

        public void open() { System.out.println(name + " open"); }
        public void close() { System.out.println(name + " closed"); }
        /**
         * null accepts handles with any tag.
         */
        public Tag tailTag() { return null; }

        public void accept(Request r) {
            Job j = r.getRequest();
            System.out.println(name + " <- request #" + j.index() + " t=" + j.time() + " (" + r.getHandle().tag() + ")");
        }

        public void accept(Completion c) { System.out.println(name + " <- completion t=" + c.job().time()); }
    }

    static class PrintMergingSink extends PrintSink implements MergingSink {
        PrintMergingSink(String name) { super(name); }

        public void accept(Job j, Cursor cursor) { System.out.println(name + " <- merged completion t=" + j.time()); }
        public void accept(Job j, Clock clock) { System.out.println(name + " <- merged request #" + j.index() + " t=" + j.time()); }
    }

    /** Turns raw handles into scaled ones. */
    static class Scale implements Stage {
        public Tag startTag() { return RAW; }
        public Tag endTag() { return SCALED; }

        /**
         * Ignores the incoming tag and always returns a new entry, tracked once on the given
         * tracker as Stage.resolve asks.
         */
        public Tracker.Entry resolve(Tag tag, Tracker tracker) {
            Tracker.Entry scaled = () -> SCALED;
            tracker.track(scaled);
            return scaled;
        }
    }

    public static void main(String[] args) throws Exception {
        Device disk = new MemoryDevice(List.of(Item.at(1, 1.0), Item.at(2, 2.0)),
                                       List.of(Item.at(11, 1.1), Item.at(12, 2.5), Item.at(13, 3.0)));
        // The net reads are listed out of index order (23, 21, 22), so any reordering by stamp or
        // index shows in the printed sequence.
        Device net = new MemoryDevice(List.of(Item.at(23, 1.0), Item.at(21, 1.5), Item.at(22, 2.0)),
                                      List.of(Item.at(31, 1.1)));
        Scheduler.builder()
                .addDevice(disk)
                .addDevice(net)
                .addSource(new PrintSink("scaled"))               // reads and writes device 0
                .addPending(0, new Scale())
                .addSource(new PrintMergingSink("merged"))
                .setReadBound(1, 1, true)                         // batch requests of device 1
                .setWriteBound(1, 1, true)                        // merge completions of device 1
                .build()
                .run();
    }
}
