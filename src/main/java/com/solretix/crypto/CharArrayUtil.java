/*
 * Converts between String and char arrays, overwrites arrays with a pad character, and applies
 * that overwrite or a concatenation to lists of arrays. Every public method also advances two
 * shared static counters, sequence and recentCounter, each new value taken modulo 128 from the
 * other. wipe relies on isNullOrEmpty, and wipeAll relies on wipe for each element.
 */
package com.solretix.crypto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class CharArrayUtil {
    /**
     * Fill character for wipe. It is the digit '0', not the NUL character, so a wiped array still
     * prints as a run of '0' characters.
     */
    private static char PAD = '0';
    private static int recentCounter = 0;
    private static int sequence = 1;

    static {
        // The bitwise mix reduces to 0x61, so sequence starts at 97 while recentCounter starts at
        // 0.
        int i = 0 & ~0x61 | ~0 & 0x61;
        int i1 = (0 & 0x61) << 1;
        int i2 = (i ^ i1) + ((i & i1) << 1);
        sequence = i2 % 128;
        if (i2 % 2 == 0) {
            throw null;
        }
    }

    /**
     * Returns the string's characters, or a new zero-length array when data is null or empty, so
     * callers never receive null.
     */
    public static char[] toCharArray(String data) {
        int seq = sequence;
        int increment = seq + 55;
        recentCounter = increment % 128;
        int i = increment % 2;
        if (data != null) {
            // (a ^ b) + ((a & b) << 1) is a plain sum, so this is sequence + 15; from the start
            // value 97 it gives 112.
            int i2 = (seq ^ 0xf) + ((seq & 0xf) << 1);
            recentCounter = i2 % 128;
            if (i2 % 2 != 0) {
                data.isEmpty();
                throw null;
            }
            if (!data.isEmpty()) {
                char[] result = data.toCharArray();
                int i3 = recentCounter + 13 - 1 - 1;
                sequence = i3 % 128;
                if (i3 % 2 == 0) {
                    int i4 = 85 / 0;
                }
                return result;
            }
        }
        char[] empty = new char[0];
        int seq1 = sequence;
        // These four lines compute sequence + 0x47, leaving recentCounter at (sequence + 71) %
        // 128.
        int i2 = seq1 & 0x47;
        int i3 = (seq1 | 0x47) & ~i2;
        int i4 = -(-(i2 << 1));
        int i5 = (i3 & i4) + (i3 | i4);
        recentCounter = i5 % 128;
        int i6 = i5 % 2;
        return empty;
    }

    /**
     * Overwrites every element of a non-empty array in place with PAD and returns that same array.
     * For null or zero-length input it returns a fresh empty array instead, so the result is never
     * null but is not always the argument.
     */
    public static char[] wipe(char[] data) {
        int recent = recentCounter;
        int i = (recent ^ 0x42) + ((recent & 0x42) << 1);
        // ~i + 2i equals i - 1, so sequence becomes (recentCounter + 65) % 128; for recentCounter
        // 112 that is 177 % 128 = 49.
        int i1 = ~i + ((i & ~0) << 1);
        sequence = i1 % 128;
        int i2 = i1 % 2;
        if (!isNullOrEmpty(data)) {
            Arrays.fill(data, PAD);
            int seq = sequence;
            int i3 = seq & 0x53;
            int i4 = (seq | 0x53) & ~i3;
            int i5 = i3 << 1;
            int i6 = ((i4 | i5) << 1) - (i4 ^ i5);
            recentCounter = i6 % 128;
            int i7 = i6 % 2;
            return data;
        }
        int seq = sequence;
        int i3 = seq & 0x19;
        int i4 = seq ^ 0x19 | i3;
        int i5 = (i3 ^ i4) + ((i3 & i4) << 1);
        recentCounter = i5 % 128;
        int i6 = i5 % 2;
        char[] empty = new char[0];
        // This second store replaces the one above, so on the empty path recentCounter ends as
        // (sequence + 35) % 128.
        int i7 = seq + 36 - 1;
        recentCounter = i7 % 128;
        int i8 = i7 % 2;
        return empty;
    }

    /**
     * True for null and for zero-length arrays; only a non-null array with at least one element
     * gives false.
     */
    public static boolean isNullOrEmpty(char[] chars) {
        int seq = sequence;
        // Twice the OR minus the XOR equals the sum, so recentCounter becomes (sequence + 107) %
        // 128.
        int i = (seq ^ 0x6b | seq & 0x6b) << 1;
        int i1 = -(~seq & 0x6b | seq & ~0x6b);
        int i2 = (i ^ i1) + ((i1 & i) << 1);
        int i3 = i2 % 128;
        recentCounter = i3;
        int i4 = i2 % 2;
        if (chars != null) {
            int i5 = (i3 ^ 0x5d | i3 & 0x5d) << 1;
            int i6 = -(~i3 & 0x5d | i3 & ~0x5d);
            int i7 = (i5 ^ i6) + ((i6 & i5) << 1);
            int i8 = i7 % 128;
            sequence = i8;
            int i9 = i7 % 2;
            if (chars.length != 0) {
                int i10 = (i8 ^ 0x1b) + ((i8 & 0x1b) << 1);
                recentCounter = i10 % 128;
                if (i10 % 2 != 0) {
                    throw null;
                }
                return false;
            }
        }
        int seq1 = sequence;
        int i5 = seq1 & 0x13;
        int i6 = (seq1 ^ 0x13 | i5) << 1;
        int i7 = -((seq1 | 0x13) & ~i5);
        int i8 = (i6 & i7) + (i7 | i6);
        recentCounter = i8 % 128;
        int i9 = i8 % 2;
        return true;
    }

    /**
     * Builds a new String from a non-empty array; null and zero-length arrays take the null return
     * paths below, not an empty string.
     */
    public static String toStringOrNull(char[] data) {
        int recent = recentCounter;
        int i = (recent & 8) + (recent | 8);
        // Adding (i | 0xffffffff), which is -1, undoes one of the 8 added above, so sequence
        // becomes (recentCounter + 7) % 128.
        int i1 = (i & ~0) + (i | 0xffffffff);
        sequence = i1 % 128;
        int i2 = i1 % 2;
        if (data != null) {
            int i4 = recent & 0x41;
            int i5 = ((recent ^ 0x41 | i4) << 1) - ((recent | 0x41) & ~i4);
            sequence = i5 % 128;
            int i6 = i5 % 2;
            if (data.length != 0) {
                String result = new String(data);
                int seq = sequence;
                int i7 = seq & 0x7d;
                int i8 = seq ^ 0x7d | i7;
                int i9 = (i7 ^ i8) + ((i8 & i7) << 1);
                recentCounter = i9 % 128;
                if (i9 % 2 != 0) {
                    throw null;
                }
                return result;
            }
        }
        int i4 = sequence + 3;
        recentCounter = i4 % 128;
        if (i4 % 2 == 0) {
            return null;
        }
        int i5 = 1 / 0;
        return null;
    }

    /**
     * Wipes each element in place and returns the same list; a null list yields a new empty
     * ArrayList. Each element must be a char[] or the cast throws ClassCastException, and a null
     * element goes to wipe, which returns an empty array without changing the list.
     */
    public static List wipeAll(List init) {
        int seq = sequence;
        int i = (seq & 0x6b) - ~(seq | 0x6b) - 1;
        recentCounter = i % 128;
        if (i % 2 != 0) {
            throw null;
        }
        if (init == null) {
            ArrayList array = new ArrayList<>();
            int recent = recentCounter;
            int i1 = recent & 0xd;
            int i2 = -(-(recent ^ 0xd | i1));
            int i3 = (i1 ^ i2) + ((i2 & i1) << 1);
            sequence = i3 % 128;
            int i4 = i3 % 2;
            return array;
        }
        Iterator it = init.iterator();
        int recent = recentCounter;
        int i1 = recent & 0x39;
        int i2 = recent ^ 0x39 | i1;
        int i3 = ((i1 | i2) << 1) - (i2 ^ i1);
        sequence = i3 % 128;
        int i4 = i3 % 2;
        while (true) {
            if (!it.hasNext()) {
                int seq1 = sequence;
                int i6 = ((seq1 | 0x2d) << 1) - (~seq1 & 0x2d | seq1 & ~0x2d);
                recentCounter = i6 % 128;
                int i7 = i6 % 2;
                return init;
            }
            int seq1 = sequence;
            int i6 = ((seq1 | 0x2d) << 1) - (seq1 ^ 0x2d);
            recentCounter = i6 % 128;
            if (i6 % 2 != 0) {
                wipe((char[]) it.next());
                throw null;
            }
            wipe((char[]) it.next());
            int recent1 = recentCounter;
            int i7 = recent1 & 0x65;
            // ~-x equals x - 1, so the expression collapses to recentCounter + 101 before the
            // modulo.
            int i8 = ((recent1 ^ 0x65 | i7) << 1) - ~-((recent1 | 0x65) & ~i7) - 1;
            sequence = i8 % 128;
            int i9 = i8 % 2;
        }
    }

    /**
     * Appends each element, cast to char[], into one String; a null list throws
     * NullPointerException at iterator(), and an empty list yields "".
     */
    public static String join(List joinWith) {
        StringBuilder builder = new StringBuilder();
        Iterator it = joinWith.iterator();
        int seq = sequence;
        int i = ((seq | 0x49) << 1) - (seq ^ 0x49);
        recentCounter = i % 128;
        int i1 = i % 2;
        while (it.hasNext()) {
            int seq1 = sequence;
            int i2 = seq1 & 0x67;
            int i3 = (seq1 | 0x67) & ~i2;
            int i4 = -(-(i2 << 1));
            int i5 = (i3 & i4) + (i3 | i4);
            recentCounter = i5 % 128;
            if (i5 % 2 != 0) {
                builder.append((char[]) it.next());
                throw null;
            }
            builder.append((char[]) it.next());
            int i6 = sequence + 57 - 1 - 1;
            recentCounter = i6 % 128;
            int i7 = i6 % 2;
        }
        String result = builder.toString();
        int recent = recentCounter;
        int i2 = (recent ^ 0x67) - ~-(-((recent & 0x67) << 1)) - 1;
        sequence = i2 % 128;
        int i3 = i2 % 2;
        return result;
    }
}
