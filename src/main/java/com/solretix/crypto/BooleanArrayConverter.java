/*
 * Writes a boolean array as a JSON array of true and false literals, with SerializeOptions
 * supplying the brackets and the commas between items.
 */
package com.solretix.crypto;

import java.io.IOException;

final class BooleanArrayConverter implements ObjectWriter {
    BooleanArrayConverter() {
    }

    public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
        boolean[] values = (boolean[]) obj;
        SerializeOptions.beginArray(appendable);
        int length = values.length;
        boolean started = false;
        int i = 0;
        while (i < length) {
            boolean value = values[i];
            // The flag puts a comma before every element except the first, so an empty array
            // writes only the opening and closing marks.
            if (started) {
                SerializeOptions.writeComma(appendable);
            } else {
                started = true;
            }
            appendable.append(Boolean.toString(value));
            i++;
        }
        SerializeOptions.endArray(appendable);
    }
}
