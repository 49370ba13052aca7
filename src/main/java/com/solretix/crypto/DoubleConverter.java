/*
 * Writes a boxed Double: infinite values become the null literal, and every other value is written
 * as its Double.toString text, e.g. 2.5 as 2.5.
 */
package com.solretix.crypto;

import java.io.IOException;

final class DoubleConverter implements ObjectWriter {
    DoubleConverter() {
    }

    public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
        Double d = (Double) obj;
        if (d.isInfinite()) {
            appendable.append("null");
        } else {
            appendable.append(d.toString());
        }
    }
}
