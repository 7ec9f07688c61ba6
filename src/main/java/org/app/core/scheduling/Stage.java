package org.app.core.scheduling;

import org.app.util.data.Tag;

/** One step of a queue's stage chain, run on each request's handle before it reaches the sink. */
public interface Stage {
    /** The tag the stage needs its input to carry (Tag.NONE: any). */
    Tag startTag();

    /** The tag the stage's output carries (Tag.NONE: no change). */
    Tag endTag();

    /** A new entry, tracked on tracker, for input with the given tag; null keeps the input. */
    Tracker.Entry resolve(Tag tag, Tracker tracker);
}
