/*
 * Fakes for the scheduler tests, all writing to one shared log as "name action value". Dev is a
 * device that is also its own clock and cursor, so a test can check with assertSame that a merging
 * sink got that exact device. Dev.nextRead tracks each new handle on the tracker given to init, so
 * init must come first. Out records the handles it receives, MergeOut keeps the clock or cursor it
 * was last given, and Step stands in for a stage.
 */
package org.app.core.scheduling;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.app.util.Clock;
import org.app.util.Cursor;
import org.app.util.data.Job;
import org.app.util.data.Tag;

/** Test doubles; every call of note goes to one shared log. */
final class Fakes {
    /**
     * The record's accessors stamp, index and time implement Job.
     */
    record J(long stamp, long index, double time) implements Job { }

    static J job(long index, double time) {
        // The stamp equals the index, so ordering by stamp follows the index.
        return new J(index, index, time);
    }

    static class Dev implements Device, Clock, Cursor {
        final String name;
        final List<String> log;
        final Deque<J> reads;
        final Deque<J> writes = new ArrayDeque<>();
        /**
         * Every read's entry and the clock report this tag; tags are compared by identity.
         */
        Tag tag = new Tag("dev");
        boolean canWrite = true;
        /**
         * Stays -1 until setLimit is called.
         */
        int limit = -1;
        /**
         * init casts to SimpleTracker so that tests can call held() after run; any other Tracker
         * throws ClassCastException.
         */
        SimpleTracker tracker;

        Dev(String name, List<String> log, J... reads) {
            this.name = name;
            this.log = log;
            this.reads = new ArrayDeque<>(Arrays.asList(reads));
        }

        Dev writes(double... times) {
            // Index 0 is used because only a completion's time matters to the tests.
            for (double t : times) writes.add(job(0, t));
            return this;
        }

        public void init(Tracker t) { tracker = (SimpleTracker) t; }
        public void setLimit(int n) { limit = n; }
        /**
         * Always true, so reading ends only when nextRead returns null.
         */
        public boolean canRead() { return true; }
        public boolean canWrite() { return canWrite; }
        public Clock clock() { return this; }
        public Cursor cursor() { return this; }
        public Tag tag() { return tag; }
        public void close() { log.add(name + " close"); }

        public Request nextRead() {
            J j = reads.poll();
            if (j == null) return null;
            log.add(name + " read " + j.index());
            // A new entry with one hold, as the Device contract asks; tests expect held() to be 0
            // once run has given every hold back.
            Tracker.Entry e = () -> tag;
            tracker.track(e);
            return new Request(j, e);
        }

        public Completion nextWrite() {
            J j = writes.poll();
            if (j == null) return null;
            log.add(name + " write " + j.time());
            // The handle is null, which SimpleTracker.release ignores.
            return new Completion(null, j);
        }
    }

    static class Out implements Sink {
        final String name;
        final List<String> log;
        final List<Tracker.Entry> handles = new ArrayList<>();
        Tag tail;
        /**
         * When set, accept(Request) throws before it records anything.
         */
        boolean fail;

        Out(String name, List<String> log) {
            this.name = name;
            this.log = log;
        }

        public void open() { log.add(name + " open"); }
        public void close() { log.add(name + " close"); }
        /**
         * Null accepts any tag.
         */
        public Tag tailTag() { return tail; }
        public void accept(Completion c) { log.add(name + " done " + c.job().time()); }

        public void accept(Request r) throws IOException {
            if (fail) throw new IOException("sink failed");
            // Kept in arrival order so tests can check the tag each request carried.
            handles.add(r.getHandle());
            log.add(name + " req " + r.getRequest().index());
        }
    }

    static class MergeOut extends Out implements MergingSink {
        /**
         * Holds the Clock or Cursor from the latest merge call; since a Dev is both, it is the
         * device itself.
         */
        Object last;

        MergeOut(String name, List<String> log) { super(name, log); }

        public void accept(Job j, Cursor c) { last = c; log.add(name + " mdone " + j.time()); }
        public void accept(Job j, Clock c) { last = c; log.add(name + " mreq " + j.index()); }
    }

    /** Needs start, gives a new entry tagged end; records the tags it saw. */
    static class Step implements Stage {
        final Tag start;
        final Tag end;
        final List<Tag> seen = new ArrayList<>();

        Step(Tag start, Tag end) {
            this.start = start;
            this.end = end;
        }

        public Tag startTag() { return start; }
        public Tag endTag() { return end; }

        public Tracker.Entry resolve(Tag tag, Tracker tracker) {
            seen.add(tag);
            // Always makes and tracks a new entry tagged end, whatever tag came in; seen records
            // the incoming tag.
            Tracker.Entry e = () -> end;
            tracker.track(e);
            return e;
        }
    }

    private Fakes() { }
}
