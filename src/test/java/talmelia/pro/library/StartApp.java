/*
 * Drives the app's launch as a device would: fine-location permission granted, GPS enabled with a
 * last known fix, then the launcher activity built and taken through its lifecycle. The test waits
 * until the splash starts another activity, rebuilds that activity from the captured Intent and
 * lets it run for about three seconds. It then walks the screen's view tree for visible texts and
 * renders the decor view into a PNG. Nothing is asserted: the output is the console listing and
 * the image.
 */
package talmelia.pro.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the launcher with the server stand-in up, follows it to the screen it opens,
 * prints that screen's visible texts and writes target/start.png. Run alone: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestServer.start();
        // the device: location allowed, with a GPS fix in New York
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Permission and provider state are set before the activity is built, so checks the
        // launcher makes while it is created already see them.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.006);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Activity splash = Robolectric.buildActivity(SplashAndLoadParams.class).setup().get();
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the recorded Intent, so the lambda keeps it in next[0]
        // the first time it is non-null; each round also moves the main looper clock by 500 ms so
        // the splash's delayed steps come due.
        TestServer.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 500);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        // Passing the captured Intent gives the screen the same extras through getIntent().
        Activity screen = Robolectric.buildActivity(cls, next[0]).setup().get();
        long settled = System.currentTimeMillis() + 3000;
        // Each round advances the looper clock 50 ms while real time runs out, so the screen's
        // posted and delayed work has roughly 3 s to finish before the snapshot.
        TestServer.waitFor(() -> System.currentTimeMillis() > settled, 50);
        System.out.println("== started: " + cls.getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // createBitmap throws on a zero width or height, so this relies on setup() having laid out
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; FileOutputStream throws
        // FileNotFoundException if target does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/start.png");
    }

    /**
     * Depth-first in child order; a view that is not VISIBLE cuts off its whole subtree, so texts
     * under a GONE or INVISIBLE parent are never printed, and TextViews with empty text are
     * skipped.
     */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
