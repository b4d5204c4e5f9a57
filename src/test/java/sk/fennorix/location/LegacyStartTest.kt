/*
 * Robolectric tests that run the app's real component graph against the local server, then act as
 * the system or a user would. One test accepts the terms dialog, one broadcasts a package
 * replacement, and one plants a legacy install's databases and preferences before running the
 * importer. Each test first reads LocalServer.url so the server is up before the app sends a
 * request. Each then runs the main looper with App.settle until the expected state appears or the
 * time runs out.
 */
package sk.fennorix.location

import adfilter.IonicMigrator
import android.accounts.AccountManager
import android.app.AlertDialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.widget.CheckBox
import androidx.core.content.pm.ShortcutManagerCompat
import app.segments.AppSettings
import app.segments.Segment
import gratis.zu.verschenken.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.App
import testing.LocalServer
import testing.await

/** Launcher shortcuts, the app-update broadcast and a legacy install's data, each from its start. */
@RunWith(RobolectricTestRunner::class)
class LegacyStartTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use reads MainApplication.requireComponent afresh instead of keeping one
     * value from construction.
     */
    private val component get() = MainApplication.requireComponent

    @Test
    fun acceptingTheTermsAddsShortcutsThatOpenAddAnAdAndTheNotificationFilters() {
        // Reading the lazy url starts the server, or finds one already listening; the value itself
        // is not needed.
        LocalServer.url
        component.provideAppSettings().setSegment(Segment.DE)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup() takes the activity through resume, so the dialog it shows is the latest one; the
        // cast fails the test if that dialog is not an AlertDialog.
        val terms = ShadowDialog.getLatestDialog() as AlertDialog
        terms.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        // The checkbox is ticked first, then the positive button is clicked, as a user accepting
        // the terms would.
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Keyed by shortcut id, so the set comparison that follows requires exactly these two ids
        // and no others.
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app).associateBy { it.id }
        assertEquals(setOf("add_an_ad", "notification_configuration"), shortcuts.keys)

        // Each shortcut's own intent relaunches MainActivity; !! fails the test if that shortcut
        // is absent.
        val adding = Robolectric.buildActivity(MainActivity::class.java, shortcuts["add_an_ad"]!!.intent).setup().get()
        // Waits up to 2 s for an activity start; peek leaves the intent queued for the next line
        // to take.
        App.settle(2000) { shadowOf(adding).peekNextStartedActivity() != null }
        assertEquals(AddAnAdActivity::class.java.name, shadowOf(adding).nextStartedActivity.component!!.className)
        val filters = Robolectric.buildActivity(MainActivity::class.java, shortcuts["notification_configuration"]!!.intent).setup().get()
        // Navigation to the filters screen may be posted, so the looper runs until the destination
        // matches or 2 s pass.
        App.settle(2000) { filters.navController.currentDestination?.id == R.id.notificationConfiguration }
        assertEquals(R.id.notificationConfiguration, filters.navController.currentDestination?.id)
    }

    @Test
    fun packageReplacedStartsTheServiceThatSyncsTheFeedAndStops() {
        LocalServer.url
        component.provideAppSettings().setSegment(Segment.DE)
        // setPackage limits the broadcast to this app, as the system sends
        // ACTION_MY_PACKAGE_REPLACED only to the replaced package.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        App.settle(200)
        // Robolectric records a started service without running it, so the service is built below
        // from this recorded intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(MyPackageReplacedService::class.java.name, started.component!!.className)
        // startCommand(0, 1) passes flags 0 and start id 1.
        val service = Robolectric.buildService(MyPackageReplacedService::class.java, started).create().startCommand(0, 1).get()
        // Allows up to 10 s for the sync to finish and the service to call stopSelf.
        App.settle(10_000) { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("Wooden bookshelf", component.provideFilterRepository().findAd(Segment.DE, 1).await().title)
    }

    @Test
    fun aLegacyInstallsDataIsImportedOnce() {
        LocalServer.url
        // Opens the file at the app's own database path, creating it if needed; mkdirs runs first
        // because the databases folder may not exist yet on a fresh install.
        fun db(name: String) = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name).apply { parentFile!!.mkdirs() }, null)
        // The legacy key-value table stores values as JSON text, so the country is the quoted
        // string "\"DE\"" and per-country keys end in __DE.
        db("DZO").use { d ->
            d.execSQL("CREATE TABLE DZO (key TEXT, value TEXT)")
            for (row in listOf("choosen_country" to "\"DE\"", "show_only_not_reserved" to "true", "privacy_policy_warning_presented" to "true",
                    "app_open_count" to "7", "main_feed_content" to "[1,2]",
                    "key_iap_credentials__DE" to """{"email":"anna@example.local","password":"anna-pass-1"}""",
                    "local_notification_filters__DE" to """[{"enabled":true},{"categories":[2],"keywords":["sofa"],"enabled":true,
                        "aoi":{"title":"Berlin","center":{"lat":52.5,"lng":13.4},"radius":{"lat":0.1,"lng":0.1}}}]"""))
                d.execSQL("INSERT INTO DZO VALUES (?, ?)", arrayOf(row.first, row.second))
        }
        // Favourite and seen ids sit in separate per-segment tables, named with the _DE suffix.
        db("feed.db").use { d ->
            d.execSQL("CREATE TABLE feed_favourite_ids_DE (id INTEGER)"); d.execSQL("INSERT INTO feed_favourite_ids_DE VALUES (1), (2)")
            d.execSQL("CREATE TABLE feed_seen_ids_DE (id INTEGER)"); d.execSQL("INSERT INTO feed_seen_ids_DE VALUES (3)")
        }
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the value is on disk before
        // migrate reads it.
        app.getSharedPreferences("Personalized-ads-settings", 0).edit().putBoolean("personalizedAdsEnabled", false).commit()
        // as MainApplication starts it
        val migrate = { IonicMigrator(AccountManager.get(app), component.provideAppSettings(), component.provideSegmentConfigStore(), app,
            component.provideFilterRepository(), component.provideAccountNameProvider(), component.provideAdFilterRepository()).migrate() }
        migrate()
        // Filters are imported later, so the looper runs until both legacy filters are cached or 2
        // s pass.
        App.settle(2000) { component.provideAdFilterRepository().getCachedFilters()?.size == 2 }

        val settings = component.provideAppSettings()
        assertEquals(Segment.DE, settings.segment)
        // The legacy show_only_not_reserved = true is expected to arrive as a reserved switch
        // state of false.
        assertEquals(false, settings.reservedSwitchState.value)
        assertTrue(settings.isPrivacyPolicyWarningPresented)
        assertEquals(7L, settings.appStartupCount)
        assertFalse(settings.isPersonalizedAdsEnabled)
        // single() fails unless the DE credentials produced exactly one account.
        val account = AccountManager.get(app).accounts.single()
        assertEquals("anna@example.local" to "anna-pass-1", account.name to AccountManager.get(app).getPassword(account))
        assertEquals("anna@example.local", component.provideAccountNameProvider().getAccountName())
        // The last cached filter is the second legacy row, the only one with an area, keywords and
        // categories.
        val filter = component.provideAdFilterRepository().getCachedFilters()!!.last()
        assertEquals(listOf("Berlin", listOf("sofa"), listOf(2)), listOf(filter.locationName, filter.keywords, filter.categories))
        // Opens the app's own database and reads one segment's ids; generateSequence stops at the
        // first null, which the cursor gives once it runs out.
        fun ids(table: String) = db("dzo-database").use { d ->
            d.rawQuery("SELECT id FROM $table WHERE segment = ?", arrayOf("DE")).use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() }
        }
        // Favourites are sorted because the query has no ORDER BY; the single seen id needs no
        // sort.
        assertEquals(listOf(1, 2) to listOf(3), ids("Favourite").sorted() to ids("Seen"))

        // The count is changed, then migrate runs again: a second import would set it back to 7,
        // so 8 shows the legacy data is read only once.
        settings.appStartupCount = 8
        migrate()
        assertEquals(8L, settings.appStartupCount)
    }
}
