/*
 * Moves data left by an older app's two SQLite databases into the current settings, repositories
 * and account store. migrate is the single public entry point. It first reads the key-value
 * settings table, which fills AppSettings, saves notification filters, and holds the chosen
 * country and stored credentials in fields. Only if that succeeds does it copy favourite and seen
 * ad ids from the feed database. It then sets the segment and signs in with the held credentials,
 * either at once or after the segment observable first emits when no segment is set yet.
 */
package adfilter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import android.accounts.AccountManager
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log
import app.segments.AccountNameProvider
import app.segments.AppSettings
import app.segments.Segment
import app.segments.SegmentConfigStore
import sk.fennorix.location.AdUtils
import sk.fennorix.dzo.data.AdFilter
import org.json.JSONArray
import org.json.JSONObject

/**
 * State flows between steps through pendingCredentials and chosenCountry, which migrateSettings
 * writes and migrate reads afterwards, so the private methods only make sense in the order migrate
 * calls them.
 */
class IonicMigrator(private val accountManager: AccountManager,
                    private val settings: AppSettings,
                    private val segmentConfigurationManager: SegmentConfigStore,
                    private val context: Context,
                    private val repository: FilterRepository,
                    private val loggedInUserProvider: AccountNameProvider,
                    private val adFilterModel: AdFilterRepository) {

    /**
     * Both paths point into the app's database directory, and each database is opened read-only.
     */
    private val settingsDbFile = this.context.getDatabasePath("DZO")
    private val feedDbFile = context.getDatabasePath("feed.db")
    /**
     * Segments whose per-country feed tables are read; each constant's name is appended to a table
     * prefix, so SK reads feed_favourite_ids_SK and feed_seen_ids_SK.
     */
    private val countries = arrayOf(
            Segment.SK,
            Segment.CZ,
            Segment.PL,
            Segment.CH,
            Segment.AT,
            Segment.DE,
            Segment.ES
    )
    /**
     * Raw value of a key_iap_credentials row for any of the seven countries; if several rows
     * exist, the last one read wins.
     */
    private var pendingCredentials: Any? = null
    /**
     * Stays null unless a choosen_country row is read.
     */
    private var chosenCountry: Segment? = null

    /**
     * Collects the id column of each country's favourite table and saves it, even when the list is
     * empty; a missing table makes query throw SQLiteException, so that country is skipped and the
     * loop goes on.
     */
    private fun migrateFavouriteIds(database: SQLiteDatabase) {
        for (country in countries) {
            try {
                val ids = mutableListOf<Int>()
                val cursor = database.query("feed_favourite_ids_${country.name}", arrayOf("id"), null, emptyArray(), null, null, null)
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0))
                }
                cursor.close()
                repository.saveFavouriteIds(ids.toTypedArray(), country)
            } catch (error: SQLiteException) {
                // The table may not exist for every country.
            }
        }
    }

    /**
     * Mirrors migrateFavouriteIds against the feed_seen_ids_ tables, saving through saveSeenIds
     * instead.
     */
    private fun migrateSeenIds(database: SQLiteDatabase) {
        for (country in countries) {
            try {
                val ids = mutableListOf<Int>()
                val cursor = database.query("feed_seen_ids_${country.name}", arrayOf("id"), null, emptyArray(), null, null, null)
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0))
                }
                cursor.close()
                repository.saveSeenIds(ids.toTypedArray(), country)
            } catch (error: SQLiteException) {
                // The table may not exist for every country.
            }
        }
    }

    /**
     * If feed.db can't be opened, the error is printed and no ids are moved, but settings already
     * migrated stay in place.
     */
    private fun migrateFeedDatabase() {
        val database: SQLiteDatabase = try {
            SQLiteDatabase.openDatabase(feedDbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        } catch (ignored: SQLiteException) {
            ignored.printStackTrace()
            return
        }

        migrateFavouriteIds(database)
        migrateSeenIds(database)
    }

    // Moves the settings of the old Ionic app into the current settings.
    private fun migrateSettings() : Boolean {
        // Returning false without touching anything tells migrate to skip the feed, segment and
        // login steps too.
        if (!this.settingsDbFile.exists()) {
            return false
        }

        val database: SQLiteDatabase = try {
            SQLiteDatabase.openDatabase(settingsDbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        } catch (ignored: SQLiteException) {
            ignored.printStackTrace()
            return false
        }

        // Any failure of the query also ends with false, before a single setting is changed.
        val cursor: Cursor = try {
            // The feed content is not migrated.
            database.query("DZO", arrayOf("key","value"), "key != 'main_feed_content'", emptyArray(),null,null,null)
        } catch (tr: Throwable) {
            tr.printStackTrace()
            return false
        }

        while (cursor.moveToNext()) {
            val key = cursor.getString(0)
            val rawValue = cursor.getString(1) // Stored as a bare JSON value; wrapped in an array to parse it.
            // The type of the result depends on the stored text: true gives a Boolean, "SK" with
            // quotes gives the String SK, a number gives an Integer, and an object gives a
            // JSONObject, which the casts below rely on.
            val value = JSONArray("[$rawValue]").get(0)
            // Set by whichever branch matches; it only decides whether an unknown key is logged.
            var found = false
            if (key == "choosen_country") {
                // valueOf throws for a name that is not a Segment constant.
                chosenCountry = Segment.valueOf(value as String)
                found = true
            }
            // The old flags are the inverse of the current switch states, so a stored true becomes
            // false.
            if (key == "show_only_not_reserved") {
                settings.setReservedSwitchState(!(value as Boolean))
                found = true
            }
            if (key == "show_only_seen") {
                settings.setSeenSwitchState(!(value as Boolean))
                found = true
            }
            if (key == "privacy_policy_warning_presented") {
                settings.isPrivacyPolicyWarningPresented = value as Boolean
                found = true
            }
            if (key == "contact_warning_enabled") {
                settings.isContactWarningEnabled = value as Boolean
                found = true
            }
            // Only one field of the ux_flags object is read, and a missing field counts as false.
            if (key == "ux_flags") {
                settings.setSearchButtonClicked((value as JSONObject).optBoolean("search_opened_first_time_for_glow", false))
                found = true
            }
            // Credentials are only held here, because logging in needs the segment that migrate
            // sets later.
            if (key == keyForCountry("key_iap_credentials", Segment.SK) ||
                    key == keyForCountry("key_iap_credentials", Segment.CZ) ||
                    key == keyForCountry("key_iap_credentials", Segment.DE) ||
                    key == keyForCountry("key_iap_credentials", Segment.CH) ||
                    key == keyForCountry("key_iap_credentials", Segment.AT) ||
                    key == keyForCountry("key_iap_credentials", Segment.ES) ||
                    key == keyForCountry("key_iap_credentials", Segment.PL)) {
                pendingCredentials = value
                found = true
            }
            // Each per-country filter key hands its JSON array to migrateLocalNotificationFilters
            // under that segment.
            if (key == keyForCountry("local_notification_filters", Segment.SK)) {
                migrateLocalNotificationFilters(value, Segment.SK)
                found = true
            }
            if (key == keyForCountry("local_notification_filters", Segment.CZ)) {
                migrateLocalNotificationFilters(value, Segment.CZ)
                found = true
            }
            if (key == keyForCountry("local_notification_filters", Segment.DE)) {
                migrateLocalNotificationFilters(value, Segment.DE)
                found = true
            }
            if (key == keyForCountry("local_notification_filters", Segment.CH)) {
                migrateLocalNotificationFilters(value, Segment.CH)
                found = true
            }
            if (key == keyForCountry("local_notification_filters", Segment.AT)) {
                migrateLocalNotificationFilters(value, Segment.AT)
                found = true
            }
            if (key == keyForCountry("local_notification_filters", Segment.ES)) {
                migrateLocalNotificationFilters(value, Segment.ES)
                found = true
            }
            if (key == keyForCountry("local_notification_filters", Segment.PL)) {
                migrateLocalNotificationFilters(value, Segment.PL)
                found = true
            }
            if (key == "app_open_count") {
                // The old count arrives as an Integer and is widened to Long.
                settings.appStartupCount = (value as Int).toLong()
                found = true
            }
            if (!found) {
                Log.w("MigrationFromIonic","Unhandled settings key '$key'")
            }
        }
        cursor.close()
        // The boolean result of renameTo is not checked.
        settingsDbFile.renameTo(settingsDbFile.resolveSibling("DZO.migrated.0"))
        // Personalized ads come from a separate preferences file; when that key is absent, the
        // current setting is kept.
        val sharedPreferences = context.getSharedPreferences("Personalized-ads-settings", Context.MODE_PRIVATE)
        settings.isPersonalizedAdsEnabled = sharedPreferences.getBoolean("personalizedAdsEnabled", settings.isPersonalizedAdsEnabled)
        return true
    }

    /**
     * Joins the key, two underscores and the segment's string form.
     */
    private fun keyForCountry(key: String, country: Segment) : String = key + "__" + country

    /**
     * The user name is email, falling back to username only when email is absent; an empty email
     * stops here. A value that isn't a JSONObject throws ClassCastException. The account is
     * created against segmentConfigurationManager.current at call time, which is why migrate sets
     * the segment first.
     */
    private fun loginWithCredentials(value: Any?) {
        if (value == null) {
            return
        }
        val credentials = value as JSONObject
        val username = credentials.optString("email", credentials.optString("username", null))
        if (username == null || username.isEmpty()) {
            return
        }
        var password = credentials.optString("password", null)
        if (password == null) {
            return
        }
        AdUtils.instance.createAccount(accountManager, username, password, segmentConfigurationManager.current, loggedInUserProvider)
    }

    /**
     * Each record becomes one AdFilter. Categories are optional and default to an empty list, and
     * enabled defaults to false. An aoi object must hold center and radius objects, each with lat
     * and lng, or getJSONObject throws.
     */
    private fun migrateLocalNotificationFilters(oldSerializedFilters: Any?, country: Segment) {
        val filters = oldSerializedFilters as JSONArray
        val migratedAdFilters = mutableListOf<AdFilter>()
        for (i in 0 until filters.length()) {
            val filterRecord = filters.getJSONObject(i)
            val categories = mutableListOf<Int>()
            val oldCategories = filterRecord.optJSONArray("categories")
            if (oldCategories != null) {
                for (cti in 0 until oldCategories.length()) {
                    categories.add(oldCategories.getInt(cti))
                }
            }
            val area: AdFilter.Area?
            var areaTitle: String? = null
            val aoi = filterRecord.optJSONObject("aoi")
            if (aoi != null) {
                var jsonObject = aoi.getJSONObject("center")
                val centerLat = jsonObject.getDouble("lat")
                val centerLng = jsonObject.getDouble("lng")
                jsonObject = aoi.getJSONObject("radius")
                val radiusLat = jsonObject.getDouble("lat")
                val radiusLng = jsonObject.getDouble("lng")
                area = AdFilter.Area(centerLat, centerLng, radiusLat, radiusLng)
                areaTitle = aoi.optString("title",null)
            } else {
                area = null
            }
            val keywordsArray = filterRecord.optJSONArray("keywords")
            // A keyword array ["bike"] gives [bike, null, null], while entries past the third are
            // dropped and a missing array gives three nulls.
            val kw0 = keywordsArray?.optString(0,null)
            val kw1 = keywordsArray?.optString(1,null)
            val kw2 = keywordsArray?.optString(2,null)
            val enabled = filterRecord.optBoolean("enabled", false)
            val keywords = listOf<String?>(kw0, kw1, kw2)
            val adFilter = AdFilter(areaTitle, keywords, area, categories, enabled, country, 0)
            migratedAdFilters.add(adFilter)
        }
        // All filters of a country are saved in one call, and the returned stream is subscribed
        // without waiting for it.
        adFilterModel.saveFilters(migratedAdFilters, country,false).subscribe()
    }

    fun migrate() {
        val success = migrateSettings()
        if (!success) {
            return
        }
        migrateFeedDatabase()
        // Without a stored choice, the segment currently reported by AdUtils is used, if any.
        if (chosenCountry == null) {
            AdUtils.instance.currentSegment()?.let { segment: Segment ->
                chosenCountry = segment
            }
        }
        if (chosenCountry != null) {
            settings.setSegment(chosenCountry!!)
        }
        // If settings still hold no segment, login waits for the first emitted segment and runs on
        // the main thread; an error from that stream is dropped.
        if (settings.segment == null) {
            settings.segmentObservable.firstOrError().observeOn(AndroidSchedulers.mainThread()).subscribe(
                    Consumer(CountryHandler()),
                    Consumer(IgnoreErrors)
            )
        }
        else {
            // Any exception from login, such as a bad credentials shape, is swallowed.
            try {
                loginWithCredentials(pendingCredentials)
            }
            catch (ignored: Throwable) {
            }
        }
    }

    /**
     * The emitted segment is ignored; pendingCredentials is read when invoke runs, not when the
     * handler is created.
     */
    private inner class CountryHandler : Function1<Segment, kotlin.Unit> {
        override fun invoke(p1: Segment) {
            loginWithCredentials(pendingCredentials)
        }
    }

    /**
     * Receives the error from firstOrError, for example when the observable completes without
     * emitting.
     */
    private object IgnoreErrors : Function1<Throwable, kotlin.Unit> {
        override fun invoke(p1: Throwable) {

        }
    }
}
