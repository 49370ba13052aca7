/*
 * Converts JSON strings, local auth states, OpenID errors and URLs into SDK values, falling back
 * to defaults rather than throwing.
 */
package auth

import android.content.Context

import com.paypal.android.platform.authsdk.authinterface.AuthenticationError
import com.paypal.android.platform.authsdk.authinterface.AuthenticationState
import com.paypal.openid.AuthorizationException

import java.net.MalformedURLException
import java.net.URL
import java.util.UUID

import org.json.JSONObject

public fun String.parseAppGuid(): String {
    // Unparseable JSON yields a fresh random UUID, so repeated calls with the same bad input
    // differ.
    return try { JSONObject(this).optString("app_guid") } catch (e: Exception) { UUID.randomUUID().toString() }
}

public fun String.parseAppId(context: Context): String {
    return try { JSONObject(this).optString("app_id") } catch (e: Exception) { context.packageName }
}

/**
 * Every state other than LoggedIn maps to Remembered.
 */
public fun AuthState.toSdkAuthState(): AuthenticationState =
    if (this == AuthState.LoggedIn) AuthenticationState.LoggedIn else AuthenticationState.Remembered

public fun AuthorizationException.toAuthenticationError(): AuthenticationError =
    AuthenticationError.Auth(
        this.message,
        this.message,
        "",
        this.message,
        AuthenticationError.AuthError.AuthenticationFailure,
        null,
    )

public fun String.extractOrigin(): String {
    return try {
        val url = URL(this)
        "${url.protocol}://${url.host}"
    } catch (e: MalformedURLException) {
        "https://api.paypal.com"
    }
}
