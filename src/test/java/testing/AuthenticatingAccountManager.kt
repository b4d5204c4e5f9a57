/*
 * A Robolectric shadow of AccountManager, registered through @Implements, that routes addAccount
 * and both getAuthToken forms to the app's Authenticator. It wraps the answer in a future that is
 * already finished. Account, password and token storage still come from ShadowAccountManager. Null
 * is passed as the authenticator's response object, so only the Bundle it returns is used.
 */
package testing

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccountManager
import sk.fennorix.dzo.JoomlaApi.authorization.Authenticator

/**
 * Robolectric's AccountManager keeps accounts, passwords, user data and tokens but asks no
 * authenticator. This one hands addAccount and getAuthToken to the app's authenticator, as
 * Android's account service does: its answer is the result, and a login intent in it is started
 * from the caller's activity.
 */
@Implements(AccountManager::class)
class AuthenticatingAccountManager : ShadowAccountManager() {
    /**
     * A getter, so each call builds a new Authenticator with the application context and no state
     * is kept between calls.
     */
    private val authenticator get() = Authenticator(RuntimeEnvironment.getApplication())

    @Implementation
    override fun addAccount(accountType: String, authTokenType: String?, requiredFeatures: Array<String>?, options: Bundle?,
                            activity: Activity?, callback: AccountManagerCallback<Bundle>?, handler: Handler?) =
        answer(authenticator.addAccount(null, accountType, authTokenType, requiredFeatures, options), activity, callback)

    @Implementation
    override fun getAuthToken(account: Account, authTokenType: String?, options: Bundle?, activity: Activity?,
                              callback: AccountManagerCallback<Bundle>?, handler: Handler?) =
        answer(authenticator.getAuthToken(null, account, authTokenType, options), activity, callback)

    /**
     * This form has no activity, so a login intent in the answer is not started and stays in the
     * result under KEY_INTENT.
     */
    @Implementation
    override fun getAuthToken(account: Account, authTokenType: String?, options: Bundle?, notifyAuthFailure: Boolean,
                              callback: AccountManagerCallback<Bundle>?, handler: Handler?) =
        answer(authenticator.getAuthToken(null, account, authTokenType, options), null, callback)

    private fun answer(result: Bundle, activity: Activity?, callback: AccountManagerCallback<Bundle>?): AccountManagerFuture<Bundle> {
        // A login intent is started at once from the caller's activity; when there is no activity,
        // it is only left in the result.
        result.getParcelable<Intent>(AccountManager.KEY_INTENT)?.let { activity?.startActivity(it) }
        // The authenticator has already answered, so the future is done, cannot be cancelled, and
        // returns the same Bundle with or without a timeout.
        val future = object : AccountManagerFuture<Bundle> {
            override fun cancel(mayInterruptIfRunning: Boolean) = false
            override fun isCancelled() = false
            override fun isDone() = true
            override fun getResult() = result
            override fun getResult(timeout: Long, unit: TimeUnit?) = result
        }
        // The callback is posted, not run inline, so it fires the next time the test runs the main
        // looper, after this call has returned.
        callback?.let { Handler(Looper.getMainLooper()).post { it.run(future) } }
        return future
    }
}
