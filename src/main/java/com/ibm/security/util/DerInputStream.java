/*
 * Steps through the elements inside a constructed DER value, looking one element ahead so that
 * optional fields can be tested and left in place. Callers ask for explicit-tagged fields with
 * optional or required in ascending tag order, as Ticket does.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads the elements of a constructed DER value one after another.
 */
public class DerInputStream {

    private final ByteArrayInputStream in;

    /**
     * Holds the element that optional() has read but not yet handed out; getDerValue returns it
     * before reading further.
     */
    private DerValue next;

    public DerInputStream(byte[] contents) {
        in = new ByteArrayInputStream(contents);
    }

    public boolean available() {
        return next != null || in.available() > 0;
    }

    public DerValue getDerValue() throws IOException {
        if (next != null) {
            DerValue v = next;
            next = null;
            return v;
        }
        return new DerValue(in);
    }

    /** The value inside the explicit tag [n] when the next element has it, else null. */
    public DerValue optional(int n) throws IOException {
        if (!available())
            return null;
        if (next == null)
            next = new DerValue(in);
        // When the tag does not match, the element stays in next, so a later call for a higher tag
        // still finds it. For example, after [0], optional(1) on [2] returns null, and required(2)
        // then returns the content of [2].
        return next.isContextSpecific(n) ? getDerValue().explicit() : null;
    }

    /** The value inside the explicit tag [n], which must come next. */
    public DerValue required(int n) throws IOException {
        DerValue v = optional(n);
        if (v == null)
            throw new IOException("DER: field [" + n + "] missing");
        return v;
    }
}
