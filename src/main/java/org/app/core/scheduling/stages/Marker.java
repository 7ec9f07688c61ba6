package org.app.core.scheduling.stages;

import org.app.core.scheduling.Stage;
import org.app.core.scheduling.Tracker;
import org.app.util.data.Tag;

/** Retags a handle; the scheduler inserts it where consecutive tags of a stage chain differ. */
public class Marker implements Stage {
    private final Tag tag;

    public Marker(Tag tag) {
        this.tag = tag;
    }

    @Override
    public Tag startTag() {
        return Tag.NONE;
    }

    @Override
    public Tag endTag() {
        return tag;
    }

    @Override
    public Tracker.Entry resolve(Tag current, Tracker tracker) {
        if (current == tag) {
            return null;
        }
        Tracker.Entry entry = () -> tag;
        tracker.track(entry);
        return entry;
    }
}
