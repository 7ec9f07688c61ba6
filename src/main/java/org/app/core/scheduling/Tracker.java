package org.app.core.scheduling;

import org.app.util.data.Tag;

/** Counts who holds each handle. */
public interface Tracker {
    /** A handle on a request's data. */
    interface Entry {
        Tag tag();
    }

    /** Adds a holder. */
    void track(Entry entry);

    /** Gives one holder back. */
    void release(Entry entry);
}
