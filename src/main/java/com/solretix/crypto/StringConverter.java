/*
 * Writes a String through the options' writeString, which also writes enum names and String entry
 * values.
 */
package com.solretix.crypto;

import java.io.IOException;

final class StringConverter implements ObjectWriter {
    StringConverter() {
    }

    public final void write(Object obj, Appendable appendable, SerializeOptions serializeOptions) throws IOException {
        serializeOptions.writeString(appendable, (String) obj);
    }
}
