package org.app.core.scheduling;

import java.io.IOException;

import org.app.util.data.Job;

/** A device that can also hand out bare jobs; used when every source routed to it merges. */
public interface DirectDevice extends Device {
    /** The next job read, or null when there is none. */
    Job readRequest() throws IOException;

    /** The next job written, or null when there is none. */
    Job writeRequest() throws IOException;
}
