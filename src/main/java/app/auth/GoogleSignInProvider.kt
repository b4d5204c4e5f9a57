package app.auth

import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

import gratis.zu.verschenken.R

import app.di.providers.a_2
import j9.u_2
import j9.v_2

import signin.SignInProvider
import signin.SignInResult

class GoogleSignInProvider(context: Context) : SignInProvider {

    private val enabled = true
    private val signInClient: GoogleSignInClient = createClient(context)
    /**
     * Built once at construction, so getSignInIntent always returns this same Intent instance.
     */
    private val signInIntent: Intent = signInClient.signInIntent

    private fun createClient(context: Context) =
        GoogleSignIn.getClient(context, gso(context.getString(R.string.google_signin_client_id)))

    private fun gso(clientId: String) = GoogleSignInOptions.Builder()
        .e()
        .b()
        .d(clientId)
        .build()

    override fun parseSignInResult(intent: Intent): SignInResult {
        // Each absent value throws MissingFieldException naming that field; isVerified is read
        // without a null check.
        val account = GoogleSignIn.getSignedInAccountFromIntent(intent).p()
            ?: throw SignInProvider.MissingFieldException("account")
        val email = account.s() ?: throw SignInProvider.MissingFieldException("email")
        val idToken = account.x() ?: throw SignInProvider.MissingFieldException("idToken")
        val isVerified = account.C()

        return SignInResult(email, isVerified, idToken)
    }

    override fun isEnabled(): Boolean = enabled

    override fun fetchAccount(): u_2<SignInResult> {
        return u_2.g { emitter: v_2<SignInResult> ->
            emitAccount(emitter)
        }.J(a_2.b())
    }

    // Emits SignInResult on success, or an error otherwise.
    private fun emitAccount(emitter: v_2<SignInResult>) {
        signInClient.y().l { task ->

            if (task.t()) {
                // The !! assertions throw inside this try, so a missing email or idToken reaches
                // the emitter as an error.
                try {
                    emitter.a(
                        SignInResult(
                            email = task.p()!!.s()!!,
                            idToken = task.p()!!.x()!!,
                            isVerified = task.p()!!.C()
                        )
                    )
                } catch (ex: Throwable) {
                    emitter.b(ex)
                }
            } else {
                // The emitter always gets an Exception: it wraps task.o() when present, otherwise
                // a fixed message.
                emitter.b(
                    if (task.o() != null) {
                        Exception(task.o())
                    } else {
                        Exception("Error logging in")
                    }
                )
            }
        }
    }

    override fun signOut(): u_2<Unit> {
        // Unlike fetchAccount, no J(a_2.b()) is applied to this stream.
        return u_2.g { emitter: v_2<Unit> ->
            emitSignOut(emitter)
        }
    }

    // Emits Unit once signed out, or an error otherwise.
    private fun emitSignOut(emitter: v_2<Unit>) {
        signInClient.x().l { task ->

            if (task.t()) {
                emitter.a(Unit)
            } else {
                emitter.b(Exception("Unable to sign out"))
            }
        }
    }

    override fun getSignInIntent(): Intent {
        return signInIntent
    }
}
