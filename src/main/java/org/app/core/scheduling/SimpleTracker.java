package org.app.core.scheduling;

import java.util.IdentityHashMap;
import java.util.Map;

/** Counts each entry's holders; an entry is dropped when its last holder releases it. */
public class SimpleTracker implements Tracker {
    private final Map<Entry, Integer> holders = new IdentityHashMap<>();

    @Override
    public void track(Entry entry) {
        holders.merge(entry, 1, Integer::sum);
    }

    /** Ignores null (requests from a DirectDevice carry no handle); throws when nobody holds it. */
    @Override
    public void release(Entry entry) {
        if (entry == null) {
            return;
        }
        Integer count = holders.get(entry);
        if (count == null) {
            throw new IllegalStateException("released an entry nobody holds: " + entry);
        }
        if (count == 1) {
            holders.remove(entry);
        } else {
            holders.put(entry, count - 1);
        }
    }

    /** How many entries still have a holder. */
    public int held() {
        return holders.size();
    }
}
