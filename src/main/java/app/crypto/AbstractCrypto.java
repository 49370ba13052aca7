/*
 * Keeps an AES key in SharedPreferences in wrapped form and uses it to encrypt and decrypt
 * strings. loadAesKey first prepares the keystore key under an alias. On first use it creates a
 * random AES key, Base64-encodes it, wraps it with the given transformation and stores it. Every
 * call then reads the stored text back and unwraps it. encryptWithAes and decryptWithAes put the
 * raw key bytes into an AES SecretKeySpec and hand the work to the KeyCipher.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import keystore.KeyCipher;

public abstract class AbstractCrypto implements  Crypto {
    private void saveString(SharedPreferences aESEncryptedPrefs,
                            String preferenceKey, String string) {
        SharedPreferences.Editor editor = aESEncryptedPrefs.edit();
        editor.putString(preferenceKey, string);
        // apply updates the in-memory preferences at once and writes to disk later, so
        // decryptAesKey can read the value right after this call.
        editor.apply();
    }

    private boolean hasString(SharedPreferences aESEncryptedPrefs,
                              String preferenceKey) {
        String encryptedAESKey = aESEncryptedPrefs.getString(preferenceKey,
                null);
        return !(encryptedAESKey == null);
    }

    private byte[] decryptAesKey(KeyCipher keyCipher,
                                   SharedPreferences aESEncryptedPrefs, String preferenceKey, String keyAlias,
                                   String transformation) {
        byte[] aesKey;
        String encryptedAESKey = aESEncryptedPrefs.getString(preferenceKey,
                null);
        String decryptedAESKey = keyCipher.decryptString(keyAlias,
                encryptedAESKey, transformation);

        // An empty unwrapped key counts as failure; loadAesKey catches the exception and then
        // returns null.
        if (TextUtils.isEmpty(decryptedAESKey)){
            throw new RuntimeException("decryptedAESKey is of length zero.");
        } else {
            aesKey = Base64.decode(decryptedAESKey, Base64.DEFAULT);
        }

        return aesKey;
    }

    public String decryptWithAes(byte[] aesKey, KeyCipher keyCipher, String transformation, int ivBytes, String cipherText) {
        String decryptedText = cipherText;

        // With a null or empty key the input comes back unchanged, so the result is the given
        // ciphertext itself.
        if (aesKey != null && aesKey.length > 0){
            SecretKeySpec secretKey = new SecretKeySpec(aesKey, 0,
                    aesKey.length, "AES");

            decryptedText = keyCipher.decryptStringUsingAES(secretKey,
                    cipherText, transformation, ivBytes);
        }

        return decryptedText;
    }

    public String encryptWithAes(byte[] aesKey, KeyCipher keyCipher, String transformation, int ivBytes, String input) {
        String encryptedText = input;

        // Same rule as decryptWithAes: without key bytes the input is returned as given.
        if (aesKey != null && aesKey.length > 0){
            SecretKeySpec secretKey = new SecretKeySpec(aesKey, 0,
                    aesKey.length, "AES");

            encryptedText = keyCipher.encryptStringUsingAES(secretKey,
                    input, transformation, ivBytes);
        }
        return encryptedText;
    }

    protected byte[] loadAesKey(KeyCipher keyCipher, SharedPreferences aESEncryptedPrefs,
                                 String preferenceKey, String keyAlias, String transformation, Context context) {
        byte[] aesKey = null;
        keyCipher.generatePublicKey(keyAlias, context);

        try {
            // Only the first call for a preference key creates and stores a new AES key; later
            // calls reuse the stored wrapped value.
            if (!hasString(aESEncryptedPrefs, preferenceKey)) {
                String aESBase64Encoded = Base64.encodeToString(keyCipher.generateAESSecretKey().getEncoded(),
                        Base64.DEFAULT);

                String encryptedAESKey = keyCipher.encryptString(keyAlias,
                        aESBase64Encoded, transformation);

                if(TextUtils.isEmpty(encryptedAESKey)){
                    throw new RuntimeException("encryptedAESKey is of length zero");
                } else {
                    saveString(aESEncryptedPrefs, preferenceKey, encryptedAESKey);
                }
            }

            aesKey = decryptAesKey(keyCipher, aESEncryptedPrefs, preferenceKey,
                    keyAlias, transformation);

        } catch (Exception e) {
            // Any failure in creating, wrapping, storing or unwrapping is printed and leaves
            // aesKey null, so callers must expect a null result.
            e.printStackTrace();
        }

        return aesKey;

    }
}
