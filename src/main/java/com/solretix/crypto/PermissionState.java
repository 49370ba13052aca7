/*
 * Captures five Android permission results once, in the constructor, each as a checkSelfPermission
 * result compared with 0 (PERMISSION_GRANTED), so an existing instance does not see later grants
 * or revocations. Each getter yields its stored flag and also advances the static counters flagsA
 * and flagsB, which every instance shares.
 */
package com.solretix.crypto;

import android.content.Context;
import android.os.Build;
import androidx.core.content.ContextCompat;

/**
 * Holds which runtime permissions were granted when this object was created.
 */
public final class PermissionState {

    /**
     * Start values for the counters. Each getter adds a constant to one of them and stores the sum
     * modulo 128, so both stay within 0..127.
     */
    private static int flagsA = 0;
    private static int flagsB = 1;
    private boolean phoneStateGranted = false;
    private boolean bluetoothGranted = false;
    private boolean coarseLocationGranted = false;
    private boolean fineLocationGranted = false;
    private boolean wifiStateGranted = false;

    public PermissionState(Context context) {
        // READ_PHONE_STATE permission
        phoneStateGranted = ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0;

        // BLUETOOTH_CONNECT (API 31+) or BLUETOOTH (older)
        if (Build.VERSION.SDK_INT >= 31) {
            bluetoothGranted = ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == 0;
        } else {
            bluetoothGranted = ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH") == 0;
        }

        // Location permissions
        coarseLocationGranted = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0;
        fineLocationGranted = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0;

        // WiFi state
        wifiStateGranted = (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_WIFI_STATE") == 0);
    }

    public final boolean getPhoneStateGranted() {
        int flagsAtStart = flagsA;
        int masked = flagsAtStart & 0x2b;
        int merged = flagsAtStart ^ 0x2b | masked;
        // Xor plus shifted and is addition, and merged equals flagsA | 0x2b, so computed = flagsA
        // + 43. Starting from flagsA = 0, flagsB becomes 43.
        int computed = (masked ^ merged) + ((merged & masked) << 1);
        int next = computed % 128;
        flagsB = next;
        boolean result;
        if ((computed % 2 == 0 ? 1 : 0) != 0) {
            result = phoneStateGranted;
            int div = 19 / 0;
        } else {
            result = phoneStateGranted;
        }
        int mixed = next ^ 0x4b;
        // This reduces to next + 75, so flagsA becomes 118 in the example above.
        int updated = ((next & 0x4b | mixed) << 1) - mixed;
        flagsA = updated % 128;
        int oddEven = updated % 2;
        return result;
    }

    public final boolean getWifiStateGranted() {
        int flagsAtStart = flagsA;
        // (a & k) - ~(a | k) - 1 equals (a & k) + (a | k), which is flagsA + 27.
        int computed = (flagsAtStart & 0x1b) - ~(flagsAtStart | 0x1b) - 1;
        int next = flagsB = computed % 128;
        int oddEven = computed % 2;
        boolean result = wifiStateGranted;
        int updated = next + 67;
        flagsA = updated % 128;
        if ((updated % 2 != 0 ? 0 : 1) != 0) {
            return result;
        }
        int div = 19 / 0;
        return result;
    }

    public final boolean getFineLocationGranted() {
        int flagsAtStart = flagsA;
        // (a & k) + (a | k) is a + k, so computed is flagsA + 21.
        int computed = (flagsAtStart & 0x15) + (flagsAtStart | 0x15);
        flagsB = computed % 128;
        if ((computed % 2 == 0 ? 10 : 77) != 77) {
            throw null;
        }
        boolean result = fineLocationGranted;
        int masked = flagsAtStart & 0x5f;
        // This reduces to flagsAtStart + 95. This second store replaces the first flagsB value,
        // and this getter leaves flagsA unchanged.
        int updated = ((flagsAtStart | 0x5f) & ~masked) - ~-(-(masked << 1)) - 1;
        flagsB = updated % 128;
        int oddEven = updated % 2;
        return result;
    }

    public final boolean getBluetoothGranted() {
        int flagsAtStart = flagsB;
        // Reads flagsB, not flagsA. The expression reduces to flagsB + 19, which is then stored
        // into flagsA.
        int computed = ((flagsAtStart ^ 0x13 | flagsAtStart & 0x13) << 1) - ~-(~flagsAtStart & 0x13 | flagsAtStart & ~0x13) - 1;
        int next = computed % 128;
        flagsA = next;
        boolean result;
        if ((computed % 2 != 0 ? 75 : 16) != 16) {
            result = bluetoothGranted;
            int div = 33 / 0;
        } else {
            result = bluetoothGranted;
        }
        int masked = next & 0x7b;
        int shifted = (next ^ 0x7b | masked) << 1;
        int negated = -((next | 0x7b) & ~masked);
        // shifted is 2·(next | 0x7b) and negated is -(next ^ 0x7b), so their sum is next + 123.
        int updated = (shifted ^ negated) + ((negated & shifted) << 1);
        flagsB = updated % 128;
        if ((updated % 2 != 0 ? 0 : 1) != 0) {
            int div = 22 / 0;
        }
        return result;
    }

    public final boolean getCoarseLocationGranted() {
        int flagsAtStart = flagsB;
        // (a ^ k) + 2·(a & k) is a + k, so flagsA becomes flagsB + 35 modulo 128.
        int computed = (flagsAtStart ^ 0x23) + ((flagsAtStart & 0x23) << 1);
        int next = computed % 128;
        flagsA = next;
        boolean result;
        if ((computed % 2 != 0 ? 17 : 59) != 59) {
            result = coarseLocationGranted;
            int div = 58 / 0;
        } else {
            result = coarseLocationGranted;
        }
        int shifted = (next | 0x59) << 1;
        int negated = -(~next & 0x59 | next & ~0x59);
        // Same pattern as in getBluetoothGranted, so updated = next + 89, which becomes the new
        // flagsB.
        int updated = (shifted ^ negated) + ((negated & shifted) << 1);
        flagsB = updated % 128;
        int oddEven = updated % 2;
        return result;
    }
}
