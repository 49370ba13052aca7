/*
 * Turns a step-up response either into a launch of the step-up flow or into an error report to the
 * validation listener. handleResponse reads the challenged and completed flags, ignoring case. A
 * challenged value of Y or N reports error 10607. Any other challenged value with completed N
 * launches through StepUpLauncher, and every remaining case reports error 10608. The static
 * counters counter and registry are rewritten on each call.
 */
package com.solretix.crypto;

import android.app.Activity;

public abstract class ResultDispatcher extends StepUpLauncher {
    private static int counter = 1;
    /**
     * One logger, taken when the class loads, is shared by all error and failure logging here.
     */
    private static final Logger logger = Logger.getInstance();
    private static int registry;

    static {
        // Counter mixing; the parity of these values selects branches below
        int current = registry;
        int i = (current ^ 0x6b | current & 0x6b) << 1;
        int i1 = -(~current & 0x6b | current & ~0x6b);
        int i2 = (i & i1) + (i1 | i);
        counter = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * Logs the error's code and message with str even when listener is null; only when a listener
     * is given does it build the response, log the context details and call onValidated.
     */
    private static void notifyResult(listeners.ValidationListener listener, errors.SdkError error, Activity activity, validation.ValidationContext context, String str) {
        int current = counter;
        int i = ((current | 0x29) << 1) - (~current & 0x29 | current & ~0x29);
        registry = i % 128;
        dispatch: {
            if ((i % 2 != 0 ? 0 : 1) != 0) {
                logger.log(String.valueOf(error.code), error.message, str);
                if (listener == null) {
                    break dispatch;
                }
            } else {
                logger.log(String.valueOf(error.code), error.message, str);
                // Always throws ArithmeticException
                int i1 = 61 / 0;
                if (listener == null) {
                    break dispatch;
                }
            }
            // The response pairs ActionCode.ERROR with the given error. onValidated receives the
            // application context rather than the activity, and an empty string as its last
            // argument.
            validation.ValidationResponse response = new validation.ValidationResponse(validation.ActionCode.ERROR, error);
            logger.logFailure(context.getDetails().toString());
            listener.onValidated(activity.getApplicationContext(), response, "");
            int i1 = counter + 46 - 1;
            registry = i1 % 128;
            int i2 = i1 % 2;
        }
        int latest = counter;
        int i1 = ((latest ^ 5 | latest & 5) << 1) - ~-(~latest & 5 | latest & ~5) - 1;
        registry = i1 % 128;
        if ((i1 % 2 != 0 ? 23 : 66) != 66) {
            throw null;
        }
    }

    /**
     * stepUpData.challenged and completed must be non-null, since equalsIgnoreCase is called on
     * them. context is read only on the launch path and when a listener is given.
     */
    public static void handleResponse(StepUpData stepUpData, Activity activity, validation.ValidationContext context, listeners.ValidationListener listener, String str) {
        int current = registry;
        int i = (current & 7) + (current | 7);
        counter = i % 128;
        int i1 = i % 2 == 0 ? 39 : 42;
        int i2 = 0;
        rejected: {
            if (i1 != 39) {
                // A challenged value of Y, including lower-case y, ends in error 10607.
                if ((!stepUpData.challenged.equalsIgnoreCase("Y") ? 45 : 97) != 45) {
                    break rejected;
                }
            } else {
                boolean isYes = stepUpData.challenged.equalsIgnoreCase("Y");
                // Always throws ArithmeticException
                int i3 = 95 / 0;
                if ((!isYes ? 33 : 48) == 48) {
                    break rejected;
                }
            }
            int reg = registry;
            int i3 = reg & 0x13;
            int i4 = ((reg | 0x13) & ~i3) - ~-(-(i3 << 1)) - 1;
            counter = i4 % 128;
            if ((i4 % 2 == 0 ? 85 : 51) != 85) {
                // N is handled like Y: both skip the launch and report error 10607.
                if (stepUpData.challenged.equalsIgnoreCase("N")) {
                    break rejected;
                }
            } else {
                boolean isNo = stepUpData.challenged.equalsIgnoreCase("N");
                // Always throws ArithmeticException
                int i5 = 44 / 0;
                if (isNo) {
                    break rejected;
                }
            }
            // Only a challenged value other than Y or N reaches this check; completed N then
            // starts the step-up flow with the context's launch options.
            if ((stepUpData.completed.equalsIgnoreCase("N") ? 37 : 62) != 62) {
                int cnt = counter;
                int i5 = ((cnt | 0x56) << 1) - (cnt ^ 0x56) - 1;
                registry = i5 % 128;
                if ((i5 % 2 != 0 ? 32 : 30) != 30) {
                    StepUpLauncher.launch(activity, stepUpData, context.getLaunchOptions());
                    throw null;
                }
                StepUpLauncher.launch(activity, stepUpData, context.getLaunchOptions());
                return;
            }
            // Any other completed value, such as Y, reports error 10608.
            notifyResult(listener, new errors.SdkError(10608), activity, context, str);
            int i5 = registry + 46;
            int i6 = ~i5 + ((i5 & ~0) << 1);
            counter = i6 % 128;
            int i7 = i6 % 2;
            return;
        }
        // Both challenged checks lead here and report error 10607.
        notifyResult(listener, new errors.SdkError(10607), activity, context, str);
        int reg = registry;
        int i3 = reg & 0x49;
        int i4 = ((reg ^ 0x49 | i3) << 1) - ~-((reg | 0x49) & ~i3) - 1;
        counter = i4 % 128;
        if ((i4 % 2 == 0 ? 1 : i2) != 0) {
            throw null;
        }
    }
}
