/*
 * Part of the server stand-in: the accounts, sessions and devices every area shares, and the
 * request encryption (AES/CBC with the shared key and IV setting).
 */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Store {
    public static class User {
        public int id;
        public String username, fullName, email, passwordHash, salt;
        public String key = "", sessionId = "";
        public long sessionExpiry;
        public int emailValidated;
        public String cityState = "";
        public int hasPhoto;
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    /** Device tokens reported by the app's activity ping, with the user they were last seen with. */
    public final Map<String, String> devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String requestKey, requestIv;
    private int nextUserId = 1001;

    Store(String requestKey, String requestIv) {
        this.requestKey = requestKey;
        this.requestIv = requestIv;
    }

    public synchronized User addUser(String username, String password, String fullName, String email) {
        User u = new User();
        u.id = nextUserId++;
        u.username = username;
        u.fullName = fullName;
        u.email = email;
        u.salt = token(8);
        u.passwordHash = hash(u.salt, password);
        u.key = token(16);
        users.put(u.id, u);
        return u;
    }

    public synchronized User byUsername(String username) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    public synchronized User byId(String id) {
        try {
            return users.get(Integer.parseInt(id.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean checkPassword(User u, String password) {
        return u != null && u.passwordHash.equals(hash(u.salt, password));
    }

    /** A user whose id and key match (the "u"/"k" fields most requests carry). */
    public User authenticated(String userId, String key) {
        User u = byId(userId);
        return u != null && !key.isEmpty() && u.key.equals(key) ? u : null;
    }

    public synchronized void startSession(User u) {
        u.sessionId = token(12);
        u.sessionExpiry = System.currentTimeMillis() / 1000 + 30 * 24 * 3600;
    }

    public String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts the "e" field: url-encoded Base64 of AES/CBC/PKCS5 over "k=v" fields joined by
     * "~=#:~", and returns the fields.
     */
    public Map<String, String> decrypt(String e) throws Exception {
        String b64 = e.contains("%") ? URLDecoder.decode(e, StandardCharsets.UTF_8) : e;
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(requestKey.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(requestIv.getBytes(StandardCharsets.UTF_8)));
        String plain = new String(c.doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String f : plain.split("~=#:~")) {
            int eq = f.indexOf('=');
            if (eq > 0) fields.put(f.substring(0, eq), f.substring(eq + 1));
        }
        return fields;
    }

    /** Decrypts an "e" field whose plain text is not "k=v" fields (e.g. fields joined by "~"). */
    public String decryptText(String e) throws Exception {
        String b64 = e.contains("%") ? URLDecoder.decode(e, StandardCharsets.UTF_8) : e;
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(requestKey.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(requestIv.getBytes(StandardCharsets.UTF_8)));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
    }
}
