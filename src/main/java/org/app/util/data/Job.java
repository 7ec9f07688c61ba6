package org.app.util.data;

/** One unit of work a device reads or writes. */
public interface Job {
    /** Orders requests (Request.compareTo). */
    long stamp();

    /** Batching hands the lowest index first. */
    long index();

    /** Decides when completions are due. */
    double time();
}
