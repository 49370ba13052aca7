/*
 * Writes a double array as a JSON array of Double.toString texts, with SerializeOptions supplying
 * the brackets and separators.
 */
package com.solretix.crypto;

import java.io.IOException;

final class DoubleArrayConverter implements ObjectWriter {
    DoubleArrayConverter() {
    }

    public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
        double[] values = (double[]) obj;
        SerializeOptions.beginArray(appendable);
        int length = values.length;
        boolean started = false;
        int i = 0;
        while (i < length) {
            double d = values[i];
            // A comma precedes every element but the first; large values take exponent form, e.g.
            // 1e10 is written as 1.0E10.
            if (started) {
                SerializeOptions.writeComma(appendable);
            } else {
                started = true;
            }
            appendable.append(Double.toString(d));
            i++;
        }
        SerializeOptions.endArray(appendable);
    }
}
