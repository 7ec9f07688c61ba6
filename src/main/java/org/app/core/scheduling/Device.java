package org.app.core.scheduling;

import java.io.IOException;

import org.app.util.Clock;
import org.app.util.Cursor;

/**
 * A caller's device: it hands out requests (reads) and completions (writes). Every handle a
 * request carries must already be tracked once on the tracker given to init; the scheduler gives
 * that hold back after routing the request.
 */
public interface Device {
    void init(Tracker tracker);

    /** Receives the count set by Scheduler.Builder.setReadCount. */
    void setLimit(int limit);

    boolean canRead();

    boolean canWrite();

    /** The next request, or null when there is none. */
    Request nextRead() throws IOException;

    /** The next completion, or null when there is none. */
    Completion nextWrite() throws IOException;

    Clock clock();

    Cursor cursor();

    void close() throws IOException;
}
