/*
 * Writes info-level messages to the Android log under a fixed tag, through one shared instance
 * returned by getLogger.
 */
package logging;

import android.util.Log;

/** The app's log: info lines go to the Android log under one tag. */
public class Logger {
    private static final Logger logger = new Logger();

    public static Logger getLogger() {
        return logger;
    }

    public void i(String message) {
        Log.i("cPro", message);
    }
}
