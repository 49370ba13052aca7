/*
 * Writes a float array as a JSON array of Float.toString texts, with SerializeOptions supplying
 * the brackets and separators.
 */
package com.solretix.crypto;

import java.io.IOException;

final class FloatArrayConverter implements ObjectWriter {
    FloatArrayConverter() {
    }

    public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
        float[] values = (float[]) obj;
        SerializeOptions.beginArray(appendable);
        int length = values.length;
        boolean started = false;
        int i = 0;
        while (i < length) {
            float f = values[i];
            // A comma precedes every element but the first; large values take exponent form, e.g.
            // 1e10f is written as 1.0E10.
            if (started) {
                SerializeOptions.writeComma(appendable);
            } else {
                started = true;
            }
            appendable.append(Float.toString(f));
            i++;
        }
        SerializeOptions.endArray(appendable);
    }
}
