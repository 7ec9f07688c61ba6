package org.app.core.scheduling;

import java.io.IOException;

import org.app.util.Clock;
import org.app.util.Cursor;
import org.app.util.data.Job;

/** A sink that also takes bare jobs: completions with the last cursor, requests with the clock. */
public interface MergingSink extends Sink {
    void accept(Job completion, Cursor cursor) throws IOException;

    void accept(Job request, Clock clock) throws IOException;
}
