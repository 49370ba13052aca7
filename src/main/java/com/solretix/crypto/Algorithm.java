/*
 * Wraps an algorithm name as a value whose equality and hash depend only on that name, so two
 * separately built instances with the same name are equal. fromName maps null to null and
 * otherwise builds a new instance, which equals NONE when the name is none.
 */
package com.solretix.crypto;

import java.io.Serializable;

public class Algorithm implements JsonSerializable, Serializable {
    public static final Algorithm NONE;
    public final String algorithmName;

    static {
        KeyRequirement requirement = KeyRequirement.REQUIRED;
        NONE = new Algorithm("none", (byte) 0);
    }

    public static Algorithm fromName(String str) {
        if (str == null) {
            return null;
        }
        return new Algorithm(str);
    }

    public boolean equals(Object obj) {
        return obj != null && (obj instanceof Algorithm) && toString().equals(obj.toString());
    }

    public final int hashCode() {
        return this.algorithmName.hashCode();
    }

    public final String toJsonString() {
        // The name is escaped by JsonFormatter.quote and then wrapped in quotes, so NONE yields
        // the JSON string "none".
        return "\"" + JsonFormatter.quote(this.algorithmName) + '\"';
    }

    public final String toString() {
        return this.algorithmName;
    }

    public Algorithm(String str, byte b) {
        if (str != null) {
            this.algorithmName = str;
            return;
        }
        throw new IllegalArgumentException("The algorithm name must not be null");
    }

    private Algorithm(String str) {
        this(str, (byte) 0);
    }
}
