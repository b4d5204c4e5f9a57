/*
 * Checks that LoginFragment offers the device account whose "method" user data is "password" and
 * not the social one, hands it to existingUserCb when chosen, and deletes it on request. The test
 * seeds two accounts of the segment's account type and attaches the fragment to a bare
 * AppCompatActivity. It then presses the fragment's buttons and reads both its views and the
 * account manager.
 */
package app.login

import accounts.AccountUtils
import android.accounts.Account
import android.accounts.AccountManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.segments.AppSettings
import app.segments.Segment
import app.segments.SegmentConfigStore
import gratis.zu.verschenken.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.fennorix.location.CountryConfigs

@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest {
    @Test
    fun offersTheDevicesPasswordAccountNotASocialOneAndDeletesIt() {
        val context = RuntimeEnvironment.getApplication()
        val configs = SegmentConfigStore(AppSettings(context).apply { setSegment(Segment.DE) }, CountryConfigs.instance)
        // The account type comes from the DE segment's auth server, so the seeded accounts are of
        // the type the fragment looks up for the current segment.
        val type = AccountUtils.accountType(configs.current.joomlaAuthServer)
        val accounts = AccountManager.get(context)
        for ((name, method) in listOf("g@example.local (Google)" to "google", "anna@example.local" to "password")) {
            Account(name, type).let { accounts.addAccountExplicitly(it, "secret", null); accounts.setUserData(it, "method", method) }
        }
        var chosen: Account? = null
        // The unused callbacks are set to no-ops; only existingUserCb records the account the
        // fragment hands over.
        val fragment = LoginFragment().apply {
            setSegmentManager(configs); loginCb = { _, _, _ -> }; closeCb = {}; existingUserCb = { chosen = it }
        }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val view = fragment.requireView()

        assertEquals("anna@example.local", view.findViewById<TextView>(R.id.existing_account_name).text)
        view.findViewById<View>(R.id.existing_account_button).performClick()
        assertEquals("anna@example.local", chosen?.name)

        view.findViewById<View>(R.id.delete_account_button).performClick()
        // Deletion completes through work posted to the main looper, so the looper is drained
        // before the layout's visibility and the remaining accounts are read. The social account
        // must survive.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, view.findViewById<View>(R.id.existing_account_layout).visibility)
        assertEquals(listOf("g@example.local (Google)"), accounts.getAccountsByType(type).map { it.name })
    }
}
