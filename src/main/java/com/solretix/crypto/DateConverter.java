/*
 * Writes a Date as a quoted, escaped JSON string of its Date.toString text, rather than as epoch
 * milliseconds.
 */
package com.solretix.crypto;

import java.io.IOException;
import java.util.Date;

final class DateConverter implements ObjectWriter {
    DateConverter() {
    }

    public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
        appendable.append('\"');
        JsonValueWriter.writeEscaped(((Date) obj).toString(), appendable, serializeOptions);
        appendable.append('\"');
    }
}
