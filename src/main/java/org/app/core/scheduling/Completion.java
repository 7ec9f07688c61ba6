package org.app.core.scheduling;

import org.app.util.data.Job;

/** A finished write, as a device reports it. */
public class Completion {
    private final Tracker.Entry handle;
    private final Job job;

    /** handle may be null, as for completions made from a DirectDevice's jobs. */
    public Completion(Tracker.Entry handle, Job job) {
        this.handle = handle;
        this.job = job;
    }

    public Job job() {
        return job;
    }
}
