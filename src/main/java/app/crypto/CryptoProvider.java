/*
 * Hands out one shared Crypto, created lazily as an RsaAesCrypto.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class CryptoProvider {
    private static Crypto instance;

    private static Crypto getOrCreate(SharedPreferences aESEncryptedPrefs, Context context) {
        // The preferences and context are used only on the first call; later calls return the
        // existing instance unchanged.
        if (instance != null) {
            return instance;
        }

        instance = new RsaAesCrypto(aESEncryptedPrefs, context);

        return instance;
    }

    public static Crypto getCrypto(SharedPreferences aESEncryptedPrefs, Context context) {
        return getOrCreate(aESEncryptedPrefs, context);
    }

}
