/*
 * Keeps the application context in a static field at start-up for code without a Context of its
 * own, and makes sure Picasso's singleton exists.
 */
package talmelia.pro.library;

import android.app.Application;
import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * The application: holds the application context for the static helpers.
 */
public class cPro extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Picasso takes its context from its start-up provider; where the host starts none, it gets the application's
        try {
            Picasso.get();
        } catch (IllegalStateException noContext) {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Gives the same context as getAppContext(), which is null until onCreate has run.
     */
    public static Context a() {
        return getAppContext();
    }
}
