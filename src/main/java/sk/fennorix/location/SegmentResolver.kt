/*
 * Looks up the device account name for one segment. It takes the segment's configuration from
 * CountryConfigs, turns its auth server setting into an account type through AccountUtils, and
 * asks AccountManager for accounts of that type.
 */
package sk.fennorix.location

import accounts.AccountUtils
import android.accounts.AccountManager
import android.content.Context
import app.segments.Segment

/**
 * Finds the account of the app's authenticator that a segment's user is logged in with
 * (SettingsInitializer restores it as the logged-in user once).
 */
class SegmentResolver(context: Context, private val segment: Segment) {
    private val accountManager = AccountManager.get(context)
    private var callback: ((String) -> Unit)? = null

    /** The name of the first device account of the segment's account type, or null. */
    fun resolveName(): String? {
        // Builds the full country list again for this lookup. A segment that is not CH, AT or DE
        // gives null.
        val config = CountryConfigs.instance.value.toMap()[segment] ?: return null
        // If several accounts have this type, the first one returned wins; if there are none, the
        // result is null.
        return accountManager.getAccountsByType(AccountUtils.accountType(config.joomlaAuthServer)).firstOrNull()?.name
    }

    fun setCallback(callback: ((String) -> Unit)?) {
        this.callback = callback
    }
}
