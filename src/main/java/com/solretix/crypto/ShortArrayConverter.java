/*
 * Writes a short array as a JSON array of decimal integers, with SerializeOptions supplying the
 * brackets and separators.
 */
package com.solretix.crypto;

import java.io.IOException;

final class ShortArrayConverter implements ObjectWriter {
    ShortArrayConverter() {
    }

    public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
        short[] values = (short[]) obj;
        SerializeOptions.beginArray(appendable);
        int length = values.length;
        boolean started = false;
        int i = 0;
        while (i < length) {
            short s = values[i];
            // A comma precedes every element but the first, so an empty array writes only the
            // opening and closing brackets.
            if (started) {
                SerializeOptions.writeComma(appendable);
            } else {
                started = true;
            }
            appendable.append(Short.toString(s));
            i++;
        }
        SerializeOptions.endArray(appendable);
    }
}
