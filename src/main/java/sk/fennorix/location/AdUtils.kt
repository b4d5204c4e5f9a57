/*
 * Stateless wrappers over platform APIs, apart from appContext, which configurePicasso sets at app
 * start. The distance helpers all build on one km distance function. Activities are addressed by
 * class-name strings. The account helpers derive the account type from a segment configuration's
 * auth server, so addAccount, createAccount and updatePassword work on the same type for the same
 * configuration.
 */
package sk.fennorix.location

import accounts.AccountUtils
import analytics.Analytics
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.exifinterface.media.ExifInterface
import app.segments.AccountNameProvider
import app.segments.AppSettings
import app.segments.Segment
import app.segments.SegmentConfigStore
import app.segments.SegmentConfigStore.SegmentConfiguration
import app.text.EditTextTinter
import app.text.TextNormalizer.normalizeForSearch
import com.squareup.picasso.Picasso
import geo.GeoPoint
import gratis.zu.verschenken.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import sk.fennorix.dzo.data.AdFilter
import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Shared helpers of the app: distances, reverse geocoding, system intents (mail, share, dial, SMS,
 * navigation, web), accounts, text with icons, keyboard and shortcuts. Callers reach the one object
 * as AdUtils, AdUtils.instance and Utils.
 */
object AdUtils {

    /**
     * Returns the object itself, for callers that write AdUtils.instance.
     */
    val instance: AdUtils get() = this

    /** The application context, kept by configurePicasso at app start. */
    private lateinit var appContext: Context

    // Activities that only these helpers start, named here so that the helpers do not depend on them.
    private const val WEB_VIEW_ACTIVITY = "sk.fennorix.location.WebViewActivity"
    private const val CHOOSE_SEGMENT_ACTIVITY = "sk.fennorix.location.ChooseSegmentActivity"
    private const val ADD_AN_AD_ACTIVITY = "sk.fennorix.location.AddAnAdActivity"
    private const val MAIN_ACTIVITY = "sk.fennorix.location.MainActivity"

    /**
     * The token type passed to addAccount; the Authenticator hands it to the login screen as
     * AUTH_TYPE.
     */
    private const val AUTH_TOKEN_TYPE = "Full access"

    // Distances, in km.

    fun calcDistanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        GeoUtils.GeoDistance.distanceBetween(lat1, lon1, lat2, lon2)

    /** Km per degree of latitude at the point. */
    fun calcLatDistance(lat: Double, lng: Double): Double = calcDistanceKm(lat, lng, lat + 1, lng)

    /** Km per degree of longitude at the point. */
    fun calcLonDistance(lng: Double, lat: Double): Double = calcDistanceKm(lat, lng, lat, lng + 1)

    /** The half height of a filter's area in km. */
    fun calcFilterDistance(area: AdFilter.Area): Double =
        calcDistanceKm(area.centerLat, area.centerLng, area.centerLat + area.radiusLat, area.centerLng)

    // Reverse geocoding through Android's Geocoder.

    data class GeocodedAddress(val name: String?, val city: String?, val region: String?)

    /** The first address the Geocoder gives for the point, or null when it gives none. */
    @Suppress("DEPRECATION")
    fun reverseGeocode(context: Context, point: GeoPoint): GeocodedAddress? {
        // Geocoder throws IOException when its service is unavailable. That case, a null list and
        // an empty list all give null.
        val address = try {
            Geocoder(context).getFromLocation(point.latitude, point.longitude, 1)?.firstOrNull()
        } catch (e: IOException) {
            null
        } ?: return null
        // The name prefers the first address line and falls back to the locality. An address with
        // no lines but a locality therefore gives the same value for name and city.
        return GeocodedAddress(address.getAddressLine(0) ?: address.locality, address.locality, address.adminArea)
    }

    /**
     * Null when geocoding finds no address or the address has no locality.
     */
    fun getCityName(context: Context, point: GeoPoint): String? = reverseGeocode(context, point)?.city

    // Intents.

    fun createViewIntent(context: Context, url: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    fun openUrl(activity: Activity, url: String) {
        activity.startActivity(createViewIntent(activity, url))
    }

    fun openWebView(activity: Activity, url: String, title: String) {
        activity.startActivity(Intent().setClassName(activity, WEB_VIEW_ACTIVITY)
            .setData(Uri.parse(url))
            .putExtra(Intent.EXTRA_TITLE, title))
    }

    fun openPrivacyRules(activity: Activity, url: String, title: String) = openWebView(activity, url, title)

    fun openChooseSegment(activity: Activity, startMainAfterFinish: Boolean) {
        activity.startActivity(Intent().setClassName(activity, CHOOSE_SEGMENT_ACTIVITY)
            .putExtra("startMainAfterFinish", startMainAfterFinish))
    }

    /**
     * The result comes back to the activity's onActivityResult under requestCode.
     */
    fun openAddAdActivity(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(Intent().setClassName(activity, ADD_AN_AD_ACTIVITY), requestCode)
    }

    /**
     * Opens the system notification settings of this app, identified by its package name.
     */
    fun openNotificationSettings(context: Context) {
        context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
    }

    fun shareText(activity: Activity, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // createChooser with a null title always shows the share sheet, even when a default app is
        // set.
        activity.startActivity(Intent.createChooser(send, null))
    }

    fun shareAd(activity: Activity, region: SegmentConfiguration, title: String, link: String) =
        shareText(activity, "$title\n$link")

    /** An ad link as shared: absolute links as they are, relative ones under the site URL. */
    fun shareFormat(link: String, siteUrl: String): String =
        if (Uri.parse(link).isAbsolute) link else siteUrl.trimEnd('/') + "/" + link.trimStart('/')

    fun dialPhone(context: Context, phone: String) {
        // ACTION_DIAL only fills in the dialer and places no call, so it needs no call permission;
        // fromParts encodes characters such as # in the number.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
    }

    fun openSms(context: Context, phone: String) {
        // smsto: opens a messaging app addressed to the number, with an empty message.
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null)))
    }

    /**
     * Lets callers hide dial and SMS actions on devices without telephony, such as many tablets.
     */
    fun hasTelephony(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip's label and text are both the copied text.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    /**
     * For example, adId 42 gives the subject Report ad 42; the body is title, link and site URL,
     * one per line.
     */
    fun buildReportAdMailto(context: Context, siteUrl: String, email: String, title: String, adId: Int, link: String): String =
        mailto(email, "Report ad $adId", "$title\n$link\n$siteUrl\n")

    /**
     * For example, user Anna with id 7 gives the body Anna (id 7) followed by a newline.
     */
    fun buildReportUserMailto(context: Context, email: String, userName: String, userId: Int): String =
        mailto(email, "Report user $userId", "$userName (id $userId)\n")

    /**
     * Uri.encode escapes spaces, newlines, & and ?, so subject and body cannot break the query; a
     * space becomes %20.
     */
    private fun mailto(address: String, subject: String, body: String) =
        "mailto:$address?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}"

    /** Map and navigation apps, reached through geo: links. */
    object NavigationIntents {
        /**
         * The point is given both as the geo location and as the q search.
         */
        private fun intentFor(point: GeoPoint) = Intent(Intent.ACTION_VIEW,
            Uri.parse("geo:${point.latitude},${point.longitude}?q=${point.latitude},${point.longitude}"))

        /**
         * resolveActivity gives null when no installed app handles geo links.
         */
        fun hasNavigationApp(context: Context): Boolean =
            intentFor(GeoPoint(0.0, 0.0)).resolveActivity(context.packageManager) != null

        fun navigateTo(activity: Activity, point: GeoPoint) {
            // startActivity throws ActivityNotFoundException when no app handles geo links, which
            // hasNavigationApp lets callers check first.
            activity.startActivity(intentFor(point))
        }
    }

    // Accounts of the app's authenticator.

    private fun currentConfig(context: Context): SegmentConfiguration =
        SegmentConfigStore(AppSettings(context), CountryConfigs.instance).current

    /** Starts the app's login screen (the authenticator's add-account flow). */
    fun addAccount(accountManager: AccountManager, activity: Activity, accountName: String?, reason: String) {
        // These options reach Authenticator.addAccount, which copies them into the login intent; a
        // null accountName becomes a null ACCOUNT_NAME extra.
        val options = Bundle().apply {
            putString("ACCOUNT_NAME", accountName)
            putString("REASON", reason)
        }
        // The account type comes from the current segment's auth server.
        val accountType = AccountUtils.accountType(currentConfig(activity).joomlaAuthServer)
        // Because an activity is passed, AccountManager starts the login intent the Authenticator
        // returns. The callback and handler are null, so the outcome is not observed here.
        accountManager.addAccount(accountType, AUTH_TOKEN_TYPE, null, options, activity, null, null)
    }

    /** Stores a password account on the device and makes it the logged-in one. */
    fun createAccount(accountManager: AccountManager, username: String, password: String,
                      config: SegmentConfiguration, accountNameProvider: AccountNameProvider) {
        // Uses the same type derivation as addAccount, so the new account belongs to the
        // configured server's authenticator type.
        val account = Account(username, AccountUtils.accountType(config.joomlaAuthServer))
        accountManager.addAccountExplicitly(account, password, null)
        // Authenticator.getAuthToken reads this method back and passes it to the login screen as
        // METHOD.
        accountManager.setUserData(account, "method", "password")
        // Records the name as the logged-in account.
        accountNameProvider.setAccountName(username)
    }

    fun updatePassword(accountManager: AccountManager, accountName: String, config: SegmentConfiguration, password: String) {
        // Only accounts of this configuration's type whose name matches exactly get the new
        // password; if none match, nothing changes.
        accountManager.getAccountsByType(AccountUtils.accountType(config.joomlaAuthServer))
            .filter { it.name == accountName }
            .forEach { accountManager.setPassword(it, password) }
    }

    /** The segment detected for this build, apart from the stored choice: none, as it serves CH, AT and DE alike. */
    fun currentSegment(): Segment? = null

    // Text and views.

    fun setTextWithIcon(textView: TextView, text: String, icon: Drawable, tint: Int) {
        textView.text = text
        // Relative placement puts the icon at the start, which is the right side in right-to-left
        // layouts.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(tinted(icon, tint), null, null, null)
    }

    /**
     * The extension compiles to the same JVM signature as the four-argument function above, so it
     * needs its own JVM name. Its body calls that function and does not recurse.
     */
    @JvmName("setTextWithIconOn")
    fun TextView.setTextWithIcon(text: String, icon: Drawable, tint: Int) = setTextWithIcon(this, text, icon, tint)

    fun setTextWithDrawable(textView: TextView, text: String, drawable: Drawable, tint: Int) =
        setTextWithIcon(textView, text, drawable, tint)

    /** The icon before the text and the second one, untinted, after it. */
    fun setTextWithIcons(textView: TextView, text: String, icon: Drawable, tint: Int, endIcon: Drawable) {
        textView.text = text
        // The end icon is used as given, without tinting.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(tinted(icon, tint), null, endIcon, null)
    }

    /**
     * mutate() comes first so the tint does not spread to other drawables sharing the same
     * resource state.
     */
    private fun tinted(icon: Drawable, tint: Int): Drawable =
        DrawableCompat.wrap(icon.mutate()).also { DrawableCompat.setTint(it, tint) }

    /**
     * Turns the field red with holo_red_dark while showError is true.
     */
    fun setErrorColor(editText: EditText, showError: Boolean) =
        EditTextTinter.applyTint(editText, showError, android.R.color.holo_red_dark)

    /** A search keyword as the database compares it: trimmed, lower case, without accents; null when empty. */
    fun cleanText(text: String?): String? = text?.trim()?.takeIf { it.isNotEmpty() }.normalizeForSearch()

    /**
     * Null or empty input is rejected before the pattern runs.
     */
    fun isValidEmail(email: CharSequence?): Boolean =
        !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * Only length is checked: abc12 fails, abc123 passes.
     */
    fun isValidPassword(password: String): Boolean = password.length >= 6

    fun hideKeyboard(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        // Focus comes first, because showSoftInput acts on the focused view.
        view.requestFocus()
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Shows the layout in a popup below the anchor; the callback wires its items. */
    fun showContextMenu(rootView: View, anchor: View, layoutRes: Int, setup: (View, PopupWindow) -> Unit) {
        // The root supplies layout parameters only; false keeps the view from being attached to
        // it.
        val view = LayoutInflater.from(rootView.context).inflate(layoutRes, rootView as? ViewGroup, false)
        // A focusable popup is dismissed by the back key and by touches outside it.
        val popup = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // setup runs before the popup is shown, so item handlers can already call dismiss on it.
        setup(view, popup)
        popup.showAsDropDown(anchor)
    }

    /**
     * Calls onReady on the main thread once the view has been laid out, checking every
     * intervalMs, or once timeoutMs has passed.
     */
    fun pollUntilReady(view: View, intervalMs: Long, timeoutMs: Long, onReady: () -> Unit): Disposable =
        Observable.interval(intervalMs, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .filter { tick -> (view.width > 0 && view.height > 0) || (tick + 1) * intervalMs >= timeoutMs }
            .take(1)
            .subscribe { onReady() }

    // App start and system services.

    /** Sets up Picasso for the app (and keeps the application context for these helpers). */
    fun configurePicasso(context: Context) {
        // Keeps the application context, not the caller's, so no activity stays referenced by this
        // object.
        appContext = context.applicationContext
        try {
            // setSingletonInstance throws IllegalStateException if a singleton already exists, so
            // a repeated call is harmless.
            Picasso.setSingletonInstance(Picasso.Builder(appContext).build())
        } catch (e: IllegalStateException) {
            // Already set up by an earlier start in this process.
        }
    }

    /** An SSL socket factory trusting the platform's certificate authorities, with its trust manager. */
    fun createSslSocketFactory(context: Context): Pair<SSLSocketFactory, X509TrustManager>? {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default trusted certificate
        // authorities.
        factory.init(null as KeyStore?)
        // Null when the factory offers no X509TrustManager.
        val trustManager = factory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull() ?: return null
        val sslContext = SSLContext.getInstance("TLS")
        // No key managers are given, so no client certificate is sent; a null SecureRandom selects
        // the default.
        sslContext.init(null, arrayOf(trustManager), null)
        return sslContext.socketFactory to trustManager
    }

    /** The launcher shortcuts: add an ad, and the notification settings. */
    fun updateShortcuts(context: Context) {
        // The action is both the shortcut id and the shortcut_action extra that MainActivity
        // receives.
        fun shortcut(action: String, label: Int) = ShortcutInfoCompat.Builder(context, action)
            .setShortLabel(context.getString(label))
            .setIntent(Intent(Intent.ACTION_VIEW).setClassName(context, MAIN_ACTIVITY).putExtra("shortcut_action", action))
            .build()
        // Removing first leaves exactly these two dynamic shortcuts after every call.
        ShortcutManagerCompat.removeAllDynamicShortcuts(context)
        ShortcutManagerCompat.addDynamicShortcuts(context, listOf(
            shortcut("add_an_ad", R.string.shortcut_add_an_ad),
            shortcut("notification_configuration", R.string.shortcut_notification_configuration)
        ))
    }

    /** Cancels the oldest of the app's shown notifications so that at most keep remain. */
    fun dismissOldestNotifications(context: Context, keep: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Newest first, then drop keep and cancel the rest. With 5 shown and keep 3, the two
        // oldest are cancelled; keep 0 cancels all, and a negative keep makes drop throw.
        manager.activeNotifications.sortedByDescending { it.postTime }.drop(keep)
            .forEach { manager.cancel(it.tag, it.id) }
    }

    fun reportNetworkError(analytics: Analytics, error: Throwable) {
        // The error is logged through toString, which gives its class and message.
        analytics.logEvent(Analytics.Event.network_error, Bundle().apply { putString("error", error.toString()) })
    }

    fun copyExifOrientation(from: File, to: File) {
        // Falls back to ORIENTATION_NORMAL when the source has no orientation tag.
        val orientation = ExifInterface(from.absolutePath)
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        ExifInterface(to.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            // saveAttributes rewrites the target file in place and throws IOException when it
            // cannot.
            saveAttributes()
        }
    }
}
