package talmelia.pro.library;

import android.app.Application;
import android.content.Context;

/**
 * The application: holds the application context for the static helpers.
 */
public class cPro extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context a() {
        return getAppContext();
    }
}
