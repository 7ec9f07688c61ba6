package org.app.core.scheduling;

import java.io.IOException;

import org.app.util.data.Tag;

/** Where a source's queue delivers its requests and completions. */
public interface Sink {
    void open() throws IOException;

    void close() throws IOException;

    void accept(Request request) throws IOException;

    void accept(Completion completion) throws IOException;

    /** The tag handles must carry on arrival, or null for any. */
    Tag tailTag();
}
