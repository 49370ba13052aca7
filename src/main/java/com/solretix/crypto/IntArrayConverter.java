/*
 * Writes an int array as a JSON array of decimal integers, with SerializeOptions supplying the
 * brackets and separators.
 */
package com.solretix.crypto;

import java.io.IOException;

final class IntArrayConverter implements ObjectWriter {
    IntArrayConverter() {
    }

    public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
        int[] values = (int[]) obj;
        SerializeOptions.beginArray(appendable);
        int length = values.length;
        boolean started = false;
        int i = 0;
        while (i < length) {
            int value = values[i];
            // A comma precedes every element but the first, e.g. {1, -2} becomes 1,-2 between the
            // brackets; an empty array writes only the brackets.
            if (started) {
                SerializeOptions.writeComma(appendable);
            } else {
                started = true;
            }
            appendable.append(Integer.toString(value));
            i++;
        }
        SerializeOptions.endArray(appendable);
    }
}
