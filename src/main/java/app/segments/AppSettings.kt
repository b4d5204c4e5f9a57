/*
 * Persists user and app settings in a private SharedPreferences file named "Settings", exposing
 * most of them as plain properties that read or write the store on every access. Two switch states
 * and the selected segment are also kept in in-memory holders (LiveData and an RxJava
 * BehaviorSubject) that are seeded from the store during construction, so observers can follow
 * changes. Their setters write the store first and then publish the same value. Because
 * LiveData.setValue runs in the initializers, the class must be constructed on the main thread,
 * and the switch setters must also be called there.
 */
package app.segments

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.subjects.BehaviorSubject

import io.reactivex.Observable

class AppSettings(context: Context) {

    /**
     * Every write below uses apply(), which updates the in-memory store at once and saves to disk
     * in the background, so a getter called right after a setter already sees the new value.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)

    /**
     * Read fresh on each access and returns 1 when nothing has been stored.
     */
    val feedLayoutType: Int get() =
        preferences.getInt("feed_layout_type",1)

    /**
     * Seeded once from the stored value, defaulting to true. Later changes reach this holder only
     * through setReservedSwitchState, not through direct edits of the preferences.
     */
    private val reservedSwitchStateData =
            MutableLiveData<Boolean>().apply { setValue(preferences.getBoolean("reserved_switch_state", true)) }

    val reservedSwitchState: LiveData<Boolean>
        get() = reservedSwitchStateData

    fun setReservedSwitchState(value: Boolean) {
        preferences.edit().putBoolean("reserved_switch_state", value).apply()
        // The preference is written before observers are notified, so an observer that reads the
        // preferences sees the same value it was handed.
        reservedSwitchStateData.setValue(value)
    }

    /**
     * Follows the same pattern as the reserved switch: the stored value, or true if none, is read
     * once here and afterwards changed only by setSeenSwitchState.
     */
    private val seenSwitchStateData =
            MutableLiveData<Boolean>().apply { setValue(preferences.getBoolean("seen_switch_state", true)) }

        val seenSwitchState: LiveData<Boolean>
            get() = seenSwitchStateData

    fun setSearchButtonClicked(value: Boolean) {
        preferences.edit().putBoolean("search_button_clicked", value).apply()
    }

    fun setSeenSwitchState(value: Boolean) {
        preferences.edit().putBoolean("seen_switch_state", value).apply()
        seenSwitchStateData.setValue(value)
    }

    // Restores the last selected segment, if one was stored
    private val segmentSubject: BehaviorSubject<Segment> = BehaviorSubject.create<Segment>().apply {
        // A stored name that matches no Segment constant makes valueOf throw, so construction
        // fails. With no stored name the subject stays empty, and subscribers receive nothing
        // until setSegment is called.
        preferences.getString("segment", null)?.let { onNext(it.let { name -> Segment.valueOf(name) }) }
    }

    /**
     * Returns null rather than throwing when no segment has been chosen yet.
     */
    val segment get() =
        if (segmentSubject.hasValue()) segmentSubject.value else null

    /**
     * New subscribers immediately get the latest segment, if there is one, and then every later
     * one.
     */
    val segmentObservable: Observable<Segment> = segmentSubject

    fun setSegment(value: Segment) {
        preferences.edit().putString("segment", value.name).apply()
        segmentSubject.onNext(value)
    }

    /**
     * Assigning null removes the key, so the getter returns null again.
     */
    var loggedInUser: String?
        get() = preferences.getString("logged_in_user", null)
        set(value) { preferences.edit().putString("logged_in_user", value).apply() }

    var appStartupCount: Long
        get() = preferences.getLong("app_startup_count", 0)
        set(value) { preferences.edit().putLong("app_startup_count", value).apply() }

    var isContactWarningEnabled: Boolean
        get() = preferences.getBoolean("contact_warning_enabled", true)
        set(value) { preferences.edit().putBoolean("contact_warning_enabled", value).apply() }

    var isRateDialogDismissedForGood: Boolean
        get() = preferences.getBoolean("rate_dialog_dismissed_for_good", false)
        set(value) { preferences.edit().putBoolean("rate_dialog_dismissed_for_good", value).apply() }

    var rateDialogPresentedTime: Long
        get() = preferences.getLong("rate_dialog_presented_time", 0)
        set(value) {preferences.edit().putLong("rate_dialog_presented_time", value).apply() }

    var lastInterstitialPresentationTime: Long
        get() = preferences.getLong("last_interstitial_presentation_time", 0)
        set(value) { preferences.edit().putLong("last_interstitial_presentation_time", value).apply() }

    var lastAppOpenAdPresentationTime: Long
        get() = preferences.getLong("last_app_open_ad_presentation_time", 0)
        set(value) { preferences.edit().putLong("last_app_open_ad_presentation_time", value).apply() }

    var nightMode: String?
        get() = preferences.getString("night_mode", null)
        set(value) { preferences.edit().putString("night_mode", value).apply() }

    var isPersonalizedAdsEnabled: Boolean
        get() = preferences.getBoolean("personalized_ads_enabled", true)
        set(value) = preferences.edit().putBoolean("personalized_ads_enabled", value).apply()

    var isPrivacyPolicyWarningPresented: Boolean
        get() = preferences.getBoolean("privacy_policy_warning_presented", false)
        set(value) = preferences.edit().putBoolean("privacy_policy_warning_presented", value).apply()

    var migrationVersion: Int
        get() = preferences.getInt("MIGRATION_VERSION", 0)
        set(value) { preferences.edit().putInt("MIGRATION_VERSION", value).apply() }
}
