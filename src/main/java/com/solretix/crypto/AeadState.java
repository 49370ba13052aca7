/*
 * Holds the state used with an AeadCipher: its parameters, key and IV, and a tag length that
 * starts at 128 and can be changed through the public field. Key and IV pass through
 * ByteUtils.copy both when stored and when read.
 */
package com.solretix.crypto;

public final class AeadState implements AeadCipher {
    public CipherParameters parameters;
    private byte[] key;
    public int tagLength = 128;
    private byte[] iv;

    // Bit-permutes value and writes it as two masked words at out[offset] and out[offset + 1]
    public static void interleave(long value, long[] out, int offset) {
        // Each of the five steps is a delta swap with shifts 16, 8, 4, 2 and 1. m picks, under the
        // mask, the bits that differ from those s places higher, and xoring m and m << s back
        // exchanges those pairs.
        long m1 = (value ^ (value >>> 16)) & 4294901760L;
        long x1 = value ^ (m1 ^ (m1 << 16));
        long m2 = (x1 ^ (x1 >>> 8)) & 280375465148160L;
        long x2 = x1 ^ (m2 ^ (m2 << 8));
        long m3 = (x2 ^ (x2 >>> 4)) & 0xf000f000f000f0L;
        long x3 = x2 ^ (m3 ^ (m3 << 4));
        long m4 = (x3 ^ (x3 >>> 2)) & 868082074056920076L;
        long x4 = x3 ^ (m4 ^ (m4 << 2));
        long m5 = (x4 ^ (x4 >>> 1)) & 2459565876494606882L;
        long x5 = x4 ^ (m5 ^ (m5 << 1));
        out[offset] = -6148914691236517206L & x5;
        out[offset + 1] = (x5 << 1) & -6148914691236517206L;
    }

    public final byte[] getKey() {
        return ByteUtils.copy(this.key);
    }

    public final byte[] getIv() {
        return ByteUtils.copy(this.iv);
    }

    public AeadState(CipherParameters cipherParameters, byte[] key, byte[] iv) {
        this.parameters = cipherParameters;
        this.key = ByteUtils.copy(key);
        this.iv = ByteUtils.copy(iv);
    }
}
