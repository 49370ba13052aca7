package com.solretix.crypto;

import java.io.IOException;

/**
 * Implemented by objects that write themselves as JSON.
 */
public interface JsonWriter extends JsonNode {
    /**
     * Appends this object's JSON text to out, following options.
     */
    void writeJson(Appendable out, SerializeOptions options) throws IOException;
}
