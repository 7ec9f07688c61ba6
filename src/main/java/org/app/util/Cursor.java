package org.app.util;

/** A device's write position, handed to merging sinks with completions as is. */
public interface Cursor {
}
