/*
 * Block helpers for GCM: a carry-less multiply with reduction on values held as two big-endian
 * longs, conversions between 16 bytes and that form, and fixed 16-byte XOR loops. bytesToLongs and
 * longsToBytes bracket gfMultiply, which works only on long pairs.
 */
package com.solretix.crypto;

public abstract class GcmOps {

    // Multiplication in GF(2^128) with the GCM reduction constant; the product replaces x.
    public static void gfMultiply(long[] x, long[] y) {
        long x0 = x[0];
        long x1 = x[1];
        long y0 = y[0];
        long y1 = y[1];
        long z0 = 0L;
        long z2 = 0L;
        long z1 = 0L;
        // Each pass turns bit i of x0 and of x1 into all-ones or zero masks by sign-extending
        // shifts. A bit of x1 sits 64 places further along, so its product lands one word later,
        // in z1 and z2.
        for (int i = 0; i < 64; i++) {
            long mask0 = x0 >> 63;
            x0 <<= 1;
            z0 ^= y0 & mask0;
            long mask1 = x1 >> 63;
            x1 <<= 1;
            z1 = z1 ^ y1 & mask0 ^ y0 & mask1;
            z2 ^= y1 & mask1;
            // Moves y1's lowest bit, the one about to leave the 128-bit value, to the sign bit and
            // spreads it over the top nine bits. The mask below then adds 0xe1 to y0's top byte
            // only when a bit falls off.
            long carry = y1 << 63 >> 8;
            y1 = y1 >>> 1 | y0 << 63;
            y0 = y0 >>> 1 ^ carry & 0xe100000000000000L;
        }
        // z2 holds the part beyond 128 bits; the right shifts by 1, 2 and 7 fold it back, and the
        // left shifts by 63, 62 and 57 carry the bits those shifts push out into x[1].
        x[0] = z2 >>> 1 ^ z2 ^ z2 >>> 2 ^ z2 >>> 7 ^ z0;
        x[1] = z2 << 63 ^ z2 << 62 ^ z2 << 57 ^ z1;
    }

    public static long[] bytesToLongs(byte[] bytes) {
        long[] result = new long[2];
        int offset = 0;
        for (int i = 0; i < 2; i++) {
            int high = BigEndianPacker.bigEndianToInt(bytes, offset);
            // Masking with 0xffffffffL stops sign extension of the low int; bytes must hold at
            // least 16 entries.
            result[i] = BigEndianPacker.bigEndianToInt(bytes, offset + 4) & 0xffffffffL | (high & 0xffffffffL) << 32;
            offset += 8;
        }
        return result;
    }

    public static void xorInto(byte[] block, byte[] other) {
        int i = 0;
        // Unrolled four bytes per pass; exactly 16 bytes are touched, so both arrays need at least
        // that many.
        do {
            block[i] ^= other[i];
            i++;
            block[i] ^= other[i];
            i++;
            block[i] ^= other[i];
            i++;
            block[i] ^= other[i];
            i++;
        } while (i < 16);
    }

    public static void xorToOutput(byte[] block, byte[] source, int sourceOffset, byte[] out, int outOffset) {
        int i = 0;
        do {
            out[outOffset + i] = (byte) (block[i] ^ source[sourceOffset + i]);
            i++;
            out[outOffset + i] = (byte) (block[i] ^ source[sourceOffset + i]);
            i++;
            out[outOffset + i] = (byte) (block[i] ^ source[sourceOffset + i]);
            i++;
            out[outOffset + i] = (byte) (block[i] ^ source[sourceOffset + i]);
            i++;
        } while (i < 16);
    }

    public static void xorWithOffset(byte[] block, byte[] source, int offset) {
        int i = 0;
        do {
            block[i] ^= source[offset + i];
            i++;
            block[i] ^= source[offset + i];
            i++;
            block[i] ^= source[offset + i];
            i++;
            block[i] ^= source[offset + i];
            i++;
        } while (i < 16);
    }

    /**
     * out needs 8 bytes per element of values, written high half first.
     */
    public static void longsToBytes(long[] values, byte[] out) {
        int offset = 0;
        for (int i = 0; i < values.length; i++) {
            long value = values[i];
            BigEndianPacker.intToBigEndian((int) (value >>> 32), out, offset);
            BigEndianPacker.intToBigEndian((int) value, out, offset + 4);
            offset += 8;
        }
    }
}
