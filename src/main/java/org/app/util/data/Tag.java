package org.app.util.data;

/** Names the form a handle's data is in; compared by identity. */
public final class Tag {
    /** Stages return it for "no change" (endTag) or "any" (startTag). */
    public static final Tag NONE = new Tag("none");

    private final String name;

    public Tag(String name) {
        this.name = name;
    }

    /** True when data carrying this tag can enter a stage that starts at other. */
    public boolean covers(Tag other) {
        return other == this || other == NONE;
    }

    @Override
    public String toString() {
        return name;
    }
}
