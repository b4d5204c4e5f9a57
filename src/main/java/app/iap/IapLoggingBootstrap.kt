package app.iap

import android.content.pm.PackageManager
import com.facebook.FacebookSdk
import com.facebook.appevents.iap.InAppPurchaseActivityLifecycleTracker
import com.facebook.appevents.iap.InAppPurchaseAutoLogger
import com.facebook.internal.FeatureManager
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts in-app purchase logging.
 *
 * Every entry point is wrapped in [CrashShieldHandler], so any throw is handed to it
 * instead of escaping to the caller.
 */
object IapLoggingBootstrap {
    /**
     * Set by enable and never cleared here, so once set, every later initIfEnabled call starts
     * logging again.
     */
    private val enabled = AtomicBoolean(false)

    @JvmStatic
    fun enable() {
        if (CrashShieldHandler.isObjectCrashing(IapLoggingBootstrap::class.java)) return
        try {
            enabled.set(true)
            initIfEnabled()
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, IapLoggingBootstrap::class.java)
        }
    }

    /**
     * Starts logging once [enable] has been called. Uses the billing library v2 logger
     * when that library is present and the feature is enabled, the legacy logger otherwise.
     */
    @JvmStatic
    fun initIfEnabled() {
        if (CrashShieldHandler.isObjectCrashing(IapLoggingBootstrap::class.java)) return
        try {
            // Calls made before enable do nothing. Calling initIfEnabled again after enable is
            // what starts logging.
            if (!enabled.get()) return

            // The v2 logger needs both billing major version 2 or higher and the feature flag. If
            // either is missing, the legacy logger is used.
            if (hasBillingLibV2() && FeatureManager.isEnabled(FeatureManager.Feature.IapLoggingLib2)) {
                InAppPurchaseAutoLogger.startIapLogging(FacebookSdk.getApplicationContext())
                return
            }
            InAppPurchaseActivityLifecycleTracker.startIapLogging()
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, IapLoggingBootstrap::class.java)
        }
    }

    /**
     * Reads the Play Billing library version from the app's manifest metadata and
     * checks for major version 2 or later.
     */
    private fun hasBillingLibV2(): Boolean {
        if (CrashShieldHandler.isObjectCrashing(this)) return false
        return try {
            val context = FacebookSdk.getApplicationContext()
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            val version = appInfo.metaData?.getString("com.google.android.play.billingclient.version")
            // Only the part before the first dot is parsed, so "2.1.0" gives 2. Missing metadata
            // or key gives 0. A non-numeric part throws NumberFormatException, which ends as false
            // below.
            val major = version?.split(".", limit = 3)?.get(0)?.toInt() ?: 0
            major >= 2
        } catch (e: Exception) {
            false
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, this)
            false
        }
    }

}
