/*
 * Holds fixed SDK values: the supported protocol versions, one- and two-character codes, and
 * identifier strings. A static initializer also sets a private counter.
 */
package com.solretix.crypto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SdkConstants {
    public static final char[] EMPTY_CHARS = {};
    public static final List SUPPORTED_VERSIONS;
    public static final char[] YES_ALT_CHARS = {'Y'};
    public static final char[] YES_CHARS = {'Y'};
    public static final char[] NO_CHARS = {'N'};
    public static final char[] PROTOCOL_01_CHARS = {'0','1'};
    public static final char[] PROTOCOL_06_CHARS = {'0','6'};
    public static String sdkIdentifier = "3DS_LOA_SDK_CACC_020100_00063";
    public static String sdkVersion = "2.2.7-2";

    private static int seed = 1;
    private static int index = 0;

    static {
        new ArrayList<>();
        SUPPORTED_VERSIONS = Arrays.asList(new String[]{"2.1.0", "2.2.0"});
        // With seed 1 this is (119 << 1) - 118 = 120, which equals seed + 119; 120 is even, so
        // nothing is thrown and index becomes 120.
        int mixed = ((seed | 119) << 1) - (seed ^ 119);
        index = mixed % 128;

        if (mixed % 2 != 0) {
            throw null;
        }
    }
}
