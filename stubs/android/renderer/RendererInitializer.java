/*
 * Stand-in for the map renderer initialiser (a renderer is not rebuilt here): reports the
 * requested renderer as ready.
 */
package renderer;

import android.content.Context;

public class RendererInitializer {
    public enum Version { LEGACY, LATEST }

    public interface Callback {
        void onInitialized(Version version);
    }

    public static void initialize(Context context, Version version, Callback callback) {
        if (callback != null) callback.onInitialized(version);
    }
}
