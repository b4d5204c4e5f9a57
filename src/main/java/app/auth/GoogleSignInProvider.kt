/*
 * Wraps a Google sign-in client behind SignInProvider, building it once at construction with
 * profile, email and ID-token scopes and a client ID read from string resources. The sign-in
 * Intent is taken from that client once and handed out unchanged, while parseSignInResult turns a
 * result Intent into a SignInResult. fetchAccount and signOut wrap the client's silent sign-in and
 * sign-out Tasks in RxJava Singles that emit from each Task's completion listener. isEnabled
 * returns the fixed true held in enabled.
 */
package app.auth

import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

import gratis.zu.verschenken.R

import io.reactivex.Single
import io.reactivex.SingleEmitter
import app.di.providers.Providers

import signin.SignInProvider
import signin.SignInResult

class GoogleSignInProvider(context: Context) : SignInProvider {

    private val enabled = true
    private val signInClient: GoogleSignInClient = createClient(context)
    /**
     * Property initializers run in declaration order, so signInClient must stay above this line;
     * moving it below would read an uninitialized client.
     */
    private val signInIntent: Intent = signInClient.signInIntent

    private fun createClient(context: Context) =
        GoogleSignIn.getClient(context, gso(context.getString(R.string.google_signin_client_id)))

    /**
     * The client ID passed to requestIdToken is what lets account.idToken come back non-null;
     * without it parseSignInResult would throw for idToken.
     */
    private fun gso(clientId: String) = GoogleSignInOptions.Builder()
        .requestProfile()
        .requestEmail()
        .requestIdToken(clientId)
        .build()

    override fun parseSignInResult(intent: Intent): SignInResult {
        // Each absent value throws MissingFieldException naming that field; isExpired is read
        // without a null check.
        val account = GoogleSignIn.getSignedInAccountFromIntent(intent).result
            ?: throw SignInProvider.MissingFieldException("account")
        val email = account.email ?: throw SignInProvider.MissingFieldException("email")
        val idToken = account.idToken ?: throw SignInProvider.MissingFieldException("idToken")
        val isExpired = account.isExpired

        return SignInResult(email, isExpired, idToken)
    }

    override fun isEnabled(): Boolean = enabled

    override fun fetchAccount(): Single<SignInResult> {
        // Each subscription starts a new silent sign-in; subscribeOn moves only the subscribe
        // call, since Task listeners added without an executor run on the main thread.
        return Single.create { emitter: SingleEmitter<SignInResult> ->
            emitAccount(emitter)
        }.subscribeOn(Providers.ioScheduler())
    }

    // Emits SignInResult on success, or an error otherwise.
    private fun emitAccount(emitter: SingleEmitter<SignInResult>) {
        signInClient.silentSignIn().addOnCompleteListener { task ->

            if (task.isSuccessful) {
                // The !! reads throw NullPointerException when email or idToken is null; the catch
                // turns that into onError instead of an exception escaping the listener.
                try {
                    emitter.onSuccess(
                        SignInResult(
                            email = task.result!!.email!!,
                            idToken = task.result!!.idToken!!,
                            isExpired = task.result!!.isExpired
                        )
                    )
                } catch (ex: Throwable) {
                    emitter.onError(ex)
                }
            } else {
                // The emitter always gets an Exception: it wraps task.exception when present, otherwise
                // a fixed message.
                emitter.onError(
                    if (task.exception != null) {
                        // Wrapping keeps the Task's exception reachable as the cause.
                        Exception(task.exception)
                    } else {
                        Exception("Error logging in")
                    }
                )
            }
        }
    }

    override fun signOut(): Single<Unit> {
        // Unlike fetchAccount, no subscribeOn is applied to this stream.
        return Single.create { emitter: SingleEmitter<Unit> ->
            emitSignOut(emitter)
        }
    }

    // Emits Unit once signed out, or an error otherwise.
    private fun emitSignOut(emitter: SingleEmitter<Unit>) {
        signInClient.signOut().addOnCompleteListener { task ->

            if (task.isSuccessful) {
                emitter.onSuccess(Unit)
            } else {
                // Unlike emitAccount, the Task's exception is dropped here and only a fixed
                // message is sent.
                emitter.onError(Exception("Unable to sign out"))
            }
        }
    }

    override fun getSignInIntent(): Intent {
        // Returns the same Intent instance on every call.
        return signInIntent
    }
}
