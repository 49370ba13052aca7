/*
 * Pairs an auth state with an optional public credential.
 */
package auth

public data class AuthenticationContext(
    val authState: AuthState,
    val publicCredential: String? = null,
)
