/*
 * Answers AccountManager's add-account and get-token requests. getAuthToken returns a token
 * already cached for the account right away. Otherwise it returns, as addAccount always does, a
 * bundle holding an intent for the login activity. loginIntent builds that intent with the account
 * type, the token type and the caller's response, so the activity can report back through it. The
 * remaining authenticator operations return null or echo their input.
 */
package sk.fennorix.dzo.JoomlaApi.authorization

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * The app's AccountManager authenticator (for AdUtils.addAccount, the getAuthToken calls of
 * JoomlaApi and AuthenticatorActivity): both hand on to AuthenticatorActivity with the extras it
 * reads, unless a token is stored for the account.
 */
class Authenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    /**
     * The intent is marked as adding an account, and the caller's options are copied into it;
     * AdUtils.addAccount puts ACCOUNT_NAME and REASON there. Null options add nothing.
     */
    override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String, authTokenType: String?,
                            requiredFeatures: Array<out String>?, options: Bundle?): Bundle =
        intentResult(loginIntent(response, accountType, authTokenType).putExtra("IS_ADDING_ACCOUNT", true).putExtras(options ?: Bundle()))

    override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account, authTokenType: String?, options: Bundle?): Bundle {
        val accountManager = AccountManager.get(context)
        // peekAuthToken only reads the token cache and never contacts a server.
        val token = accountManager.peekAuthToken(account, authTokenType)
        // A null or empty cached token falls through to the login screen.
        if (!token.isNullOrEmpty()) {
            return Bundle().apply {
                putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
                putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
                putString(AccountManager.KEY_AUTHTOKEN, token)
            }
        }
        // The login screen receives the account name plus the stored sign-in method and Facebook
        // user id, which are user data and null when unset. AdUtils.createAccount stores the
        // method as password.
        return intentResult(loginIntent(response, account.type, authTokenType)
            .putExtra("ACCOUNT_NAME", account.name)
            .putExtra("METHOD", accountManager.getUserData(account, "method"))
            .putExtra("FBUSERID", accountManager.getUserData(account, "facebook_user_id")))
    }

    /**
     * The response rides in the intent under KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, so the activity
     * can send its result to the original caller.
     */
    private fun loginIntent(response: AccountAuthenticatorResponse?, accountType: String, authTokenType: String?) =
        Intent().setClassName(context, LOGIN_ACTIVITY)
            .putExtra("ACCOUNT_TYPE", accountType)
            .putExtra("AUTH_TYPE", authTokenType)
            .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)

    /**
     * A bundle with KEY_INTENT tells AccountManager to start that intent rather than treat the
     * bundle as a finished result.
     */
    private fun intentResult(intent: Intent) = Bundle().apply { putParcelable(AccountManager.KEY_INTENT, intent) }

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null

    /**
     * The label for a token type is the type string itself.
     */
    override fun getAuthTokenLabel(authTokenType: String?): String? = authTokenType

    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? = null

    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle? = null

    companion object {
        // Named, as AdUtils names the activities it starts, so that the authenticator does not depend on the activity.
        const val LOGIN_ACTIVITY = "sk.fennorix.dzo.JoomlaApi.authorization.AuthenticatorActivity"
    }
}
