/*
 * Starts the challenge screen that matches a step-up request and tells open challenge screens to
 * close. startChallenge checks the request's flags and, when they allow it, calls launch, which
 * stores a weak reference to the application context and starts an activity. broadcastFinish later
 * uses that stored reference, so it sends nothing until launch has run once. Once broadcastFinish
 * sets finishRequested, startChallenge returns without acting. Each method also advances two
 * static counters, stepCounter and stateCounter, modulo 128.
 */
package com.solretix.crypto;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import java.lang.ref.WeakReference;

public abstract class StepUpLauncher {
    public static boolean finishRequested;
    /**
     * Holds the application context rather than the passed context, so it does not keep an
     * activity alive; it is null until the first launch.
     */
    private static WeakReference contextRef;
    private static int stateCounter;
    private static int stepCounter = 1;

    /**
     * context and uiType must be non-null: the first line dereferences context, and a switch on a
     * null String throws NullPointerException.
     */
    public static void launch(Context context, StepUpData stepUpData, Customization.KeyPair keyPair) {
        contextRef = new WeakReference(context.getApplicationContext());
        String uiType = stepUpData.uiType;
        // "05" gets its own activity; "01" to "04" share the other one.
        int screen;
        switch (uiType) {
            case "01": {
                int step = stepCounter;
                int i2 = step & ~0x75 | ~step & 0x75;
                int i3 = (step & 0x75) << 1;
                // The XOR plus the shifted AND is step + 117. From stepCounter's initial 1,
                // stateCounter becomes 118, and the next lines give stepCounter (118 + 31) % 128 =
                // 21.
                int i4 = ((i2 | i3) << 1) - (i3 ^ i2);
                int i5 = i4 % 128;
                stateCounter = i5;
                int i6 = i4 % 2;
                int i7 = i5 ^ 0x1f;
                int i8 = -(-((i5 & 0x1f) << 1));
                int i9 = (i7 & i8) + (i8 | i7);
                stepCounter = i9 % 128;
                int i10 = i9 % 2;
                screen = 3;
                break;
            }
            case "02": {
                int step = stepCounter;
                // stateCounter is stored twice here; only (step + 77) % 128 remains.
                int i2 = step + 64 - 1;
                stateCounter = i2 % 128;
                int i3 = i2 % 2;
                int i4 = step + 78 - 1;
                stateCounter = i4 % 128;
                int i5 = i4 % 2;
                screen = 1;
                break;
            }
            case "03": {
                int state = stateCounter;
                int i2 = state & 0x23;
                int i3 = state | 0x23;
                int i4 = (i2 & i3) + (i2 | i3);
                stepCounter = i4 % 128;
                int i5 = i4 % 2;
                int i6 = (state & 0x4f) + (state | 0x4f);
                stepCounter = i6 % 128;
                int i7 = i6 % 2;
                screen = 2;
                break;
            }
            case "04": {
                int state = stateCounter;
                int i2 = ((state | 0x57) << 1) - (state ^ 0x57);
                int i3 = i2 % 128;
                stepCounter = i3;
                int i4 = i2 % 2;
                int i5 = i3 & 0x47;
                int i6 = (i3 ^ 0x47 | i5) << 1;
                int i7 = -((i3 | 0x47) & ~i5);
                int i8 = (i6 & i7) + (i7 | i6);
                stateCounter = i8 % 128;
                int i9 = i8 % 2;
                screen = 4;
                break;
            }
            case "05": {
                int i2 = stateCounter + 43 - 1 - 1;
                int i3 = i2 % 128;
                stepCounter = i3;
                int i4 = i2 % 2;
                int i5 = i3 ^ 0x5f;
                int i6 = -(-((i3 & 0x5f) << 1));
                int i7 = (i5 ^ i6) + ((i5 & i6) << 1);
                stateCounter = i7 % 128;
                int i8 = i7 % 2;
                screen = 0;
                break;
            }
            // Any other code, including lowercase or padded values, gives -1, which leaves intent
            // null so nothing is started.
            default:
                screen = -1;
                break;
        }
        Intent intent;
        if (screen != 0) {
            if (screen != 1 && screen != 2 && screen != 3 && screen != 4) {
                intent = null;
            } else {
                intent = new Intent(context.getApplicationContext(), NativeChallengeActivity.class);
                int i3 = stateCounter + 101 - 1;
                // (i3 | -1) << 1 is -2 and ~i3 is -i3 - 1, so this is state + 99.
                int i2 = ((i3 | 0xffffffff) << 1) - ~i3;
                stepCounter = i2 % 128;
                int i4 = i2 % 2;
            }
        } else {
            intent = new Intent(context.getApplicationContext(), HtmlChallengeActivity.class);
            int step = stepCounter;
            int i3 = step & 0x39;
            int i2 = i3 - ~-(-(step ^ 0x39 | i3)) - 1;
            stateCounter = i2 % 128;
            int i4 = i2 % 2;
        }
        if (intent != null) {
            int state = stateCounter;
            int i3 = state & 9;
            int i4 = (state | 9) & ~i3;
            int i5 = -(-(i3 << 1));
            int i6 = (i4 ^ i5) + ((i4 & i5) << 1);
            stepCounter = i6 % 128;
            if (i6 % 2 == 0) {
                intent.putExtra("StepUpData", stepUpData);
                intent.putExtra("UiCustomization", keyPair);
                intent.addFlags(268435456).addFlags(67108864);
                ((Context) contextRef.get()).startActivity(intent);
                throw null;
            }
            intent.putExtra("StepUpData", stepUpData);
            intent.putExtra("UiCustomization", keyPair);
            // The raw values are Intent.FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TOP.
            // NEW_TASK is required because the start goes through the application context rather
            // than an activity.
            intent.addFlags(268435456).addFlags(67108864);
            ((Context) contextRef.get()).startActivity(intent);
            int step = stepCounter;
            int i7 = step & 0x75;
            int i8 = -(-(step ^ 0x75 | i7));
            int i9 = ((i7 | i8) << 1) - (i8 ^ i7);
            stateCounter = i9 % 128;
            int i10 = i9 % 2;
        }
        // stateCounter ends as (stepCounter + 99) % 128 on every path that reaches here.
        int i3 = stepCounter + 101 - 1 - 1;
        stateCounter = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Acts only while finishRequested is false. A flag of "Y" or "N", in any case, takes the error
     * path, which broadcasts finish and clears and cancels the shared countdown. Any other flag
     * launches the challenge only when completionFlag is "N".
     */
    public static void startChallenge(StepUpData stepUpData, Context context, Customization.KeyPair keyPair) {
        int step = stepCounter;
        int i = (step & 0x51) + (step | 0x51);
        stateCounter = i % 128;
        int i1 = i % 2;
        CountDownTimer countDownTimer = CountdownHolder.timer;
        if (!finishRequested) {
            int state = stateCounter;
            int i3 = state & 0x63;
            int i4 = i3 - ~(state ^ 0x63 | i3) - 1;
            stepCounter = i4 % 128;
            if (i4 % 2 == 0) {
                stepUpData.flag.equalsIgnoreCase("Y");
                throw null;
            }
            if (!stepUpData.flag.equalsIgnoreCase("Y")) {
                int state1 = stateCounter;
                int i5 = state1 & 0x33;
                int i6 = state1 ^ 0x33 | i5;
                int i7 = ((i5 | i6) << 1) - (i6 ^ i5);
                stepCounter = i7 % 128;
                int i8 = i7 % 2;
                if (!stepUpData.flag.equalsIgnoreCase("N")) {
                    if (!stepUpData.completionFlag.equalsIgnoreCase("N")) {
                        new ChallengeEvents.ThreeDsException("101", new StringBuilder().append(stepUpData.flag).append(" : ").toString());
                        throw null;
                    }
                    int step1 = stepCounter;
                    int i9 = step1 ^ 0x3f;
                    int i10 = (step1 & 0x3f | i9) << 1;
                    int i11 = -i9;
                    int i12 = (i10 & i11) + (i10 | i11);
                    stateCounter = i12 % 128;
                    boolean odd = i12 % 2 != 0;
                    launch(context, stepUpData, keyPair);
                    if (odd) {
                        throw null;
                    }
                    int step2 = stepCounter;
                    int i14 = ((step2 ^ 0x55 | step2 & 0x55) << 1) - ~-(~step2 & 0x55 | step2 & ~0x55) - 1;
                    stateCounter = i14 % 128;
                    int i15 = i14 % 2;
                    return;
                }
            }
            new ChallengeEvents.CardinalError(stepUpData.errorCode, stepUpData.flag);
            broadcastFinish();
            // clear runs first; the timer read after it is cancelled only if still non-null, and
            // the field is then reset so later reads see no timer.
            CountdownHolder.clear();
            CountDownTimer countDownTimer2 = CountdownHolder.timer;
            if (countDownTimer2 != null) {
                int state2 = stateCounter;
                int i5 = state2 & 0x5b;
                int i6 = -(-(state2 ^ 0x5b | i5));
                int i7 = (i5 ^ i6) + ((i6 & i5) << 1);
                stepCounter = i7 % 128;
                int i8 = i7 % 2;
                countDownTimer2.cancel();
                CountdownHolder.timer = null;
                int state3 = stateCounter;
                int i9 = state3 & 0x2d;
                int i10 = (state3 ^ 0x2d | i9) << 1;
                int i11 = -((state3 | 0x2d) & ~i9);
                int i12 = ((i10 | i11) << 1) - (i11 ^ i10);
                stepCounter = i12 % 128;
                int i13 = i12 % 2;
            }
            throw null;
        }
        // When finishRequested is already set, only this update runs: stateCounter becomes
        // (stepCounter + 77) % 128.
        int i3 = stepCounter + 79 - 1 - 0 - 1;
        stateCounter = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Sends the "finish_activity" broadcast through the context saved by launch, and sets
     * finishRequested first so that later startChallenge calls do nothing until something clears
     * it. Without a prior launch, only the counters change.
     */
    public static void broadcastFinish() {
        int step = stepCounter;
        int i = step ^ 0x2d;
        int i1 = -(-((step & 0x2d) << 1));
        int i2 = (i & i1) + (i1 | i);
        stateCounter = i2 % 128;
        if (i2 % 2 != 0) {
            throw null;
        }
        if (contextRef != null) {
            Intent intent = new Intent("finish_activity");
            finishRequested = true;
            ((Context) contextRef.get()).sendBroadcast(intent);
            int state = stateCounter;
            // Same sum pattern: stepCounter becomes (stateCounter + 19) % 128.
            int i4 = ((state | 0x13) << 1) - ~-(~state & 0x13 | state & ~0x13) - 1;
            stepCounter = i4 % 128;
            int i5 = i4 % 2;
        }
        int step1 = stepCounter;
        int i4 = (step1 ^ 0x2d | step1 & 0x2d) << 1;
        int i5 = -(~step1 & 0x2d | step1 & ~0x2d);
        int i6 = (i4 & i5) + (i5 | i4);
        stateCounter = i6 % 128;
        if (i6 % 2 != 0) {
            throw null;
        }
    }
}
