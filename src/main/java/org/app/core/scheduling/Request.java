/*
 * Pairs a job with an optional tracker entry and orders such pairs by the job's stamp, smallest
 * first.
 */
package org.app.core.scheduling;

public class Request implements Comparable {
    private org.app.util.data.Job request;
    private Tracker.Entry handle;

    @Override
    public int compareTo(Object o) {
        return compareByStamp((Request) o);
    }

    public Request(org.app.util.data.Job req, Tracker.Entry entry) {
        this.request = req;
        this.handle = entry;
    }

    /**
     * Returns 1, 0 or -1 by comparing the two stamps; a null other yields -1, so null sorts after
     * this request.
     */
    public int compareByStamp(Request other) {
        int res = -1;
        if (other != null) {
            long t0 = this.request.stamp();
            long t1 = other.request.stamp();
            if (t0 > t1) {
                res = 1;
            } else if (t0 == t1) {
                res = 0;
            }
        }
        return res;
    }

    public org.app.util.data.Job getRequest() {
        return request;
    }

    public Tracker.Entry getHandle() {
        return handle;
    }
}
