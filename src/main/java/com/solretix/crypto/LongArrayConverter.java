/*
 * Writes a long array as a JSON array of exact decimal integers, with SerializeOptions supplying
 * the brackets and separators.
 */
package com.solretix.crypto;

import java.io.IOException;

final class LongArrayConverter implements ObjectWriter {
    LongArrayConverter() {
    }

    public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
        long[] values = (long[]) obj;
        SerializeOptions.beginArray(appendable);
        int length = values.length;
        boolean started = false;
        int i = 0;
        while (i < length) {
            long value = values[i];
            // A comma precedes every element but the first; Long.toString keeps every digit, e.g.
            // 9007199254740993 is written unchanged.
            if (started) {
                SerializeOptions.writeComma(appendable);
            } else {
                started = true;
            }
            appendable.append(Long.toString(value));
            i++;
        }
        SerializeOptions.endArray(appendable);
    }
}
