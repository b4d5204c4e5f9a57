/*
 * Wraps JoomlaApi for sign-in and registration. Each method forwards straight to one API call and
 * returns its Single unchanged, so errors and threading are whatever that call gives. Nothing here
 * caches results or retries.
 */
package auth

import app.joomla.JoomlaApi
import io.reactivex.Single
import network.models.RegistrationInfo

/**
 * The sign-in screen's view of the server: each call returns the server's auth string or result.
 * The auth token type is taken for the caller's convenience; the server knows only one kind.
 */
class AuthApiClient(private val joomlaApi: JoomlaApi) {
    fun login(email: String, password: String, authTokenType: String): Single<String> =
        joomlaApi.login(email, password)

    fun loginWithGoogle(idToken: String, authTokenType: String): Single<String> =
        joomlaApi.loginWithIdToken(idToken)

    fun loginWithFacebook(fbUserId: String, fbToken: String, authTokenType: String): Single<String> =
        joomlaApi.loginWithFacebook(fbUserId, fbToken)

    /**
     * Emits the new user's id.
     */
    fun register(name: String, email: String, password: String, phone: String?): Single<Int> =
        joomlaApi.registerUser(RegistrationInfo(email, password, name, phone))

    /**
     * true means the address is not yet taken.
     */
    fun isEmailAvailable(email: String): Single<Boolean> =
        joomlaApi.isEmailAvailable(email)
}
