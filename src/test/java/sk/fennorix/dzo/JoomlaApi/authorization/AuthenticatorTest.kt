/*
 * Checks the Authenticator against Robolectric's AccountManager. While no token is stored,
 * getAuthToken returns an Intent for LOGIN_ACTIVITY; once a token is stored, it returns that
 * token. addAccount returns a login Intent in adding mode that carries the caller's reason.
 */
package sk.fennorix.dzo.JoomlaApi.authorization

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthenticatorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val authenticator = Authenticator(context)
    /**
     * The type must equal the one the authenticator serves; the name follows the "(Facebook)"
     * suffix used for social accounts.
     */
    private val account = Account("fb@example.local (Facebook)", "gratis.zu.verschenken.account")

    @Test
    fun withoutAStoredTokenTheLoginScreenIsAskedForThenTheStoredTokenIsGiven() {
        val accounts = AccountManager.get(context)
        accounts.addAccountExplicitly(account, "local-facebook-token", null)
        accounts.setUserData(account, "method", "facebook")
        accounts.setUserData(account, "facebook_user_id", "1000001")

        // The account has a password but no "Full access" token yet, so a login intent comes back
        // instead of a token.
        val login = authenticator.getAuthToken(null, account, "Full access", null)
            .getParcelable<Intent>(AccountManager.KEY_INTENT)!!
        assertEquals(Authenticator.LOGIN_ACTIVITY, login.component!!.className)
        // The intent carries the type, token type, name, method and Facebook user id as string
        // extras. IS_ADDING_ACCOUNT is false because the account already exists.
        assertEquals(listOf(account.type, "Full access", account.name, "facebook", "1000001", false),
            listOf("ACCOUNT_TYPE", "AUTH_TYPE", "ACCOUNT_NAME", "METHOD", "FBUSERID").map { login.getStringExtra(it) } +
                login.getBooleanExtra("IS_ADDING_ACCOUNT", false))

        accounts.setAuthToken(account, "Full access", "token-1")
        val stored = authenticator.getAuthToken(null, account, "Full access", null)
        // Once a token is stored it is returned directly, and no login intent is included.
        assertEquals("token-1", stored.getString(AccountManager.KEY_AUTHTOKEN))
        assertNull(stored.getParcelable<Intent>(AccountManager.KEY_INTENT))
    }

    @Test
    fun addingAnAccountOpensTheLoginScreenInAddingModeWithTheCallersReason() {
        val options = Bundle().apply { putString("REASON", "Sign in to post an ad") }
        // The options' REASON is passed through to the login intent, and the intent is marked as
        // adding an account.
        val login = authenticator.addAccount(null, account.type, "Full access", null, options)
            .getParcelable<Intent>(AccountManager.KEY_INTENT)!!
        assertTrue(login.getBooleanExtra("IS_ADDING_ACCOUNT", false))
        assertEquals("Sign in to post an ad", login.getStringExtra("REASON"))
    }
}
