/*
 * Writes a boxed Float: infinite values become the null literal, and every other value is written
 * as its Float.toString text.
 */
package com.solretix.crypto;

import java.io.IOException;

final class FloatConverter implements ObjectWriter {
    FloatConverter() {
    }

    public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
        Float f = (Float) obj;
        if (f.isInfinite()) {
            appendable.append("null");
        } else {
            appendable.append(f.toString());
        }
    }
}
