/*
 * Stand-in for Google Play services' availability check (a device service that cannot run here):
 * the services count as present.
 */
package playservices;

import android.app.Activity;
import android.content.Context;

public class PlayServicesChecker {
    public static final int SUCCESS = 0;
    private static final PlayServicesChecker instance = new PlayServicesChecker();

    public static PlayServicesChecker getInstance() {
        return instance;
    }

    public int checkAvailability(Context context) {
        return SUCCESS;
    }

    public void showInstallPrompt(Activity activity) {
    }
}
