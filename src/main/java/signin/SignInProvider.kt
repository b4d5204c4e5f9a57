/*
 * Callers check isEnabled, then either sign in silently with fetchAccount or start getSignInIntent
 * and pass the returned intent to parseSignInResult; signOut emits Unit when it is done.
 */
package signin

import android.content.Intent
import io.reactivex.Single

/**
 * A sign-in service (Google's: app.auth.GoogleSignInProvider).
 */
interface SignInProvider {
    /** Thrown when a signed-in account lacks a field the app needs. */
    class MissingFieldException(field: String) : Exception("Missing field: $field")

    fun isEnabled(): Boolean

    /** Signs in silently with the account already chosen. */
    fun fetchAccount(): Single<SignInResult>

    fun signOut(): Single<Unit>

    /** The intent that lets the user choose an account; its result goes to parseSignInResult. */
    fun getSignInIntent(): Intent

    fun parseSignInResult(intent: Intent): SignInResult
}
