/*
 * Raises a 128-bit GCM field element to a power by square-and-multiply and writes the 16-byte
 * big-endian result into out. init loads that element from the first 16 bytes of data as two
 * big-endian longs, and it must run before any exponentiate call with x > 0. exponentiate squares
 * a copy of the stored subkey, so repeated calls always start from the same base.
 */
package com.solretix.crypto;

public final class GaloisHash implements BlockHash {
    private long[] hashSubkey;

    @Override
    public final void init(byte[] data) {
        long[] words = new long[2];
        int offset = 0;
        for (int i = 0; i < 2; i++) {
            long high = BigEndianPacker.bigEndianToInt(data, offset) & 0xFFFFFFFFL;
            long low  = BigEndianPacker.bigEndianToInt(data, offset + 4) & 0xFFFFFFFFL;
            words[i] = high << 32 | low;
            offset += 8;
        }
        this.hashSubkey = words;
    }

    @Override
    public final void exponentiate(long x, byte[] out) {
        long[] z = new long[2];
        // Only the top bit set is the multiplicative identity in GCM's bit-reflected order, so x
        // <= 0 yields 1.
        z[0] = Long.MIN_VALUE;

        if (x > 0L) {
            long[] v;
            long[] hSub = this.hashSubkey;
            if (hSub == null) {
                v = null;
            } else {
                v = new long[hSub.length];
                System.arraycopy(hSub, 0, v, 0, v.length);
            }

            // Walks x's bits from the lowest. For x = 5 (binary 101), z becomes H, then v steps
            // from H^2 to H^4, then z = H·H^4 = H^5.
            while (x > 0L) {
                if ((x & 1L) != 0L) {
                    GcmOps.gfMultiply(z, v);
                }

                // square v: expand the bits, then reduce modulo the field polynomial
                long[] t = new long[4];
                AeadState.interleave(v[0], t, 0);
                AeadState.interleave(v[1], t, 2);
                long t0 = t[0];
                long t1 = t[1];
                long t2 = t[2];
                long w  = t[3];

                // Shifts by 1, 2 and 7 (and by 63, 62 and 57 across the word boundary) fold the
                // upper 128 bits back using x^128 = x^7 + x^2 + x + 1.
                long carry = t2 ^ ((w << 63) ^ (w << 62) ^ (w << 57));

                v[0] = t0 ^ (carry ^ (carry >>> 1) ^ (carry >>> 2) ^ (carry >>> 7));
                v[1] = t1 ^ (w ^ (w >>> 1) ^ (w >>> 2) ^ (w >>> 7)) ^ ((carry << 63) ^ (carry << 62) ^ (carry << 57));
                x >>>= 1;
            }
        }

        int off = 0;
        for (int i = 0; i < 2; i++) {
            long val = z[i];
            int high = (int)(val >>> 32);
            int low  = (int)val;
            BigEndianPacker.intToBigEndian(high, out, off);
            BigEndianPacker.intToBigEndian(low,  out, off + 4);
            off += 8;
        }
    }
}
