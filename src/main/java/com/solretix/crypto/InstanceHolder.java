/*
 * Hands out one shared InstanceHolder, created on the first call together with a new static
 * Helper. Because the method is synchronized, concurrent first calls cannot build two instances.
 * Every call also rewrites the static counters init and useAngle.
 */
package com.solretix.crypto;

public final class InstanceHolder {
    /**
     * Set together with instance when the holder is first created.
     */
    public static Helper helper;
    public static InstanceHolder instance = null;
    private static int init;
    private static int useAngle = 1;
    public Delegate delegate;

    public static synchronized InstanceHolder getInstance() {
        // Counter mixing around the lazy initialisation; the values only feed these counters
        int i = init + 111;
        useAngle = i % 128;
        int i1 = i % 2;
        if (instance == null) {
            instance = new InstanceHolder();
            helper = new Helper();
            int angle = useAngle;
            int i2 = (angle & 1) + (angle | 1);
            init = i2 % 128;
            int i3 = i2 % 2;
        }
        InstanceHolder instanceHolder = instance;
        int current = init;
        int i2 = current ^ 0x23;
        int i3 = (current & 0x23 | i2) << 1;
        int i4 = -i2;
        int i5 = ((i3 | i4) << 1) - (i3 ^ i4);
        useAngle = i5 % 128;
        int i6 = i5 % 2;
        return instanceHolder;
    }
}
