/*
 * Crypto backed by an AES key that is stored wrapped with an RSA keystore key.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import keystore.CipherFactory;
import keystore.KeyCipher;

public class RsaAesCrypto extends AbstractCrypto {
    private final KeyCipher cipher;
    private byte[] aesKey;

    public RsaAesCrypto(SharedPreferences aESEncryptedPrefs, Context context) {
        this.cipher = CipherFactory.getKeyCipher();
        // The AES key is loaded or created once, at construction. Changing the preference key, the
        // alias or the RSA PKCS1 transformation leaves text encrypted earlier unreadable.
        aesKey = loadAesKey(cipher, aESEncryptedPrefs, "aes_secret_key",
                "CryptoKeyAlias", "RSA/ECB/PKCS1Padding", context);
    }

    @Override
    public String decrypt(String input) {
        return decryptWithAes(aesKey, cipher, "AES/CBC/PKCS5Padding", 16, input);
    }

    @Override
    public String encrypt(String input) {
        return encryptWithAes(aesKey, cipher, "AES/CBC/PKCS5Padding", 16, input);
    }
}
