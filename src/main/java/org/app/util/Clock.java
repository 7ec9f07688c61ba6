package org.app.util;

import org.app.util.data.Tag;

/** A device's clock; its tag starts each stage chain. */
public interface Clock {
    Tag tag();
}
