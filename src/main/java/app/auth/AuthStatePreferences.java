/*
 * Keeps one com.paypal.openid.a_2 object under the key "state" in the encrypted preferences file
 * "AuthState", reading it with getSecure and writing it with putSecure from EncryptedPrefs. A
 * per-instance lock guards both calls, so reads and writes through the same object don't
 * interleave. A missing value, or one that a_2.e rejects with a JSONException, yields a new a_2
 * rather than null.
 */
package app.auth;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * Hold state in an encrypted preferences instance
 */
public class AuthStatePreferences extends EncryptedPrefs {

  public static final String TAG = "AuthStatePreferences";
  /**
   * Not static, so two AuthStatePreferences objects over the same file do not exclude each other.
   */
  private final ReentrantLock lock = new ReentrantLock();

  public AuthStatePreferences(Context ctx) {
    super(ctx, "AuthState");
  }

  public com.paypal.openid.a_2 getAuthState() {
    lock.lock();

    try {
      final String state = getSecure("state", null);
      if (state == null) {
        return new com.paypal.openid.a_2();
      }

      try {
        return com.paypal.openid.a_2.e(state);
      } catch (JSONException ex) {
        Log.w(TAG, "Failed to deserialize stored auth state - discarding");
        return new com.paypal.openid.a_2();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Write a new auth state to preferences, or remove the stored one when the state is null.
   */
  public void setAuthState(com.paypal.openid.a_2 state) {
    lock.lock();
    try {
      if (state == null) {
        super.remove("state");
      } else {
        super.putSecure("state", state.h());
      }
    } catch (Exception e) {
      // Any failure, including runtime exceptions from encryption, surfaces as
      // IllegalStateException; the finally block still releases the lock.
      throw new IllegalStateException("Failed to write state to shared prefs", e);
    } finally {
      lock.unlock();
    }
  }

}
