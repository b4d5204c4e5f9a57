/*
 * Drives the home feed end to end under Robolectric, starting MainActivity through App.home and
 * talking to the local server over real HTTP. Each step acts on the screen, then waits with
 * App.settle until the expected texts show before asserting. Ads are created on the server with
 * createAd, which logs in and then posts a form. They leave the feed through the server's debug
 * endpoint, and the device position comes from a shadowed GPS provider set by locateDevice.
 * Gestures are built as MotionEvent sequences, and rows are found by their visible texts, so
 * assertions compare each row's texts in screen order.
 */
package sk.fennorix.dzo.uicontrollers

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import gratis.zu.verschenken.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import sk.fennorix.location.AddAnAdTest
import sk.fennorix.location.CategoryPickerActivity
import sk.fennorix.location.MainActivity
import testing.App
import testing.App.tap
import testing.LocalServer

/** The home feed (AdBrowserFragment) as its users run it, from MainActivity against the local server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h6000dp")
class AdBrowserFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Writes form as the raw POST body and returns the reply text, so callers must URL-encode the
     * form themselves. HttpURLConnection throws from inputStream on an error status, so a failed
     * server call fails the test at this point.
     */
    private fun post(path: String, form: String, token: String? = null): String {
        val c = URL(LocalServer.url + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        // Only calls given a token carry the bearer header; the debug endpoints are called without
        // one.
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(form.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    /** Posts an ad on the server as the seed user Anna. */
    private fun createAd(title: String, lat: Double = 48.15, lng: Double = 17.11, category: Int = 2, reserved: Int = 0): Int {
        // Logs in again on every call; the at-sign in the user name is already written as %40
        // because post sends the body unencoded.
        val login = post("/api/users/login", "username=anna%40example.local&password=anna-pass-1")
        // The token is cut out of the JSON reply with a regex, and !! makes a failed login throw
        // here instead of posting without authorisation.
        val token = Regex("\"auth\":\"(\\w+)\"").find(login)!!.groupValues[1]
        // Only the title is encoded, since it can hold spaces and apostrophes; the other fields
        // are numbers or fixed words. reserved=1 gives the row its Reserved label and lets the
        // reserved switch hide it.
        val form = "title=${URLEncoder.encode(title, "UTF-8")}&description=Test+ad&category_id=$category&city=Testville" +
            "&location_latitude=$lat&location_longitude=$lng&reserved=$reserved"
        // Returns the first "id" number in the reply, so a test can later unpublish the ad through
        // /debug/ads/<id>.
        return Regex("\"id\":(\\d+)").find(post("/api/ads/ad", form, token))!!.groupValues[1].toInt()
    }

    /** The device's position, as its location provider reports it. */
    private fun locateDevice(lat: Double, lng: Double, grant: Boolean = true) {
        // grant=false leaves the permission as the test set it, for tests that must first see the
        // app request it.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }

    private fun list(home: Activity) = home.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Searches only the children the RecyclerView has laid out. first throws
     * NoSuchElementException when no attached row shows the title, so callers settle until the row
     * is there.
     */
    private fun row(home: Activity, title: String): View {
        val list = list(home)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { title in App.texts(it) }
    }

    /**
     * Keeps, in screen order, only the texts found among mine, so the seeded rows and labels are
     * ignored. Example: with the screen showing ["Red kettle", "Testville", "Wooden bookshelf"]
     * and mine = ("Red kettle", "Far kettle"), the result is ["Red kettle"].
     */
    private fun titles(home: Activity, vararg mine: String) = App.texts(home).filter { it in mine }

    /**
     * Casts to the appcompat AlertDialog; a dialog built by the framework builder would make this
     * cast throw ClassCastException.
     */
    private fun lastDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Casts to the framework AlertDialog instead, because the two AlertDialog classes are
     * unrelated types; the dialog confirmed through this helper has to be the framework kind.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * All events of one gesture share downTime t and get eventTime t + dt, so the view reads them
     * as one continuous drag at the given pace.
     */
    private fun touch(view: View, t: Long, action: Int, x: Float, y: Float, dt: Long) =
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, y, 0))

    /** A finger dragging the list down from its top, then the refresh that the spinner starts. */
    private fun pullToRefresh(home: Activity) {
        val refresher = home.findViewById<SwipeRefreshLayout>(R.id.refresher)
        val t = SystemClock.uptimeMillis()
        touch(refresher, t, MotionEvent.ACTION_DOWN, 300f, 300f, 0)
        // Ten moves of 90 px, 20 ms apart, drag the finger from y=300 down to y=1200, settling
        // between moves so the spinner can follow.
        for (i in 1..10) { touch(refresher, t, MotionEvent.ACTION_MOVE, 300f, 300f + 90f * i, 20L * i); App.settle(40) }
        // Releasing far below the start triggers the refresh, which the assertion checks before
        // the listener is called.
        touch(refresher, t, MotionEvent.ACTION_UP, 300f, 1200f, 220)
        assertTrue(refresher.isRefreshing)
        // The layout calls its listener when the spinner's view animation ends, which only a drawn
        // frame reports; Robolectric draws none, so the test hands on to that listener.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresher) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** A finger swiping the row sideways; the list is drawn on each move, as the screen would be. */
    private fun swipe(home: Activity, title: String, dx: Float) {
        val list = list(home)
        val row = row(home, title)
        // The bitmap matches the list's size. A list that has not been laid out would have zero
        // width and make createBitmap throw.
        val canvas = Canvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888))
        val t = SystemClock.uptimeMillis()
        val x = list.width / 2f
        // row.top is relative to the list, so the touch lands on the row's vertical centre in the
        // list's coordinates.
        val y = row.top + row.height / 2f
        touch(list, t, MotionEvent.ACTION_DOWN, x, y, 0)
        // Each move advances dx/10, for example -50 px per move when dx = -500, so the tenth move
        // reaches x + dx. The draw after each move renders the row at its new offset.
        for (i in 1..10) { touch(list, t, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 20L * i); list.draw(canvas) }
        touch(list, t, MotionEvent.ACTION_UP, x + dx, y, 220)
        // Ten draws 50 ms apart after the release let the row's animation finish and the swipe's
        // action show its toast before the caller asserts.
        repeat(10) { list.draw(canvas); App.settle(50) }
    }

    private fun contextMenu(home: Activity): View {
        home.findViewById<View>(R.id.context_menu_button).performClick()
        App.settle(300)
        // The menu opens in its own window, outside the activity's decor view. So the test reads
        // the window manager's private list of root views and takes the last shown one, which is
        // the newest window.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        return views.filterIsInstance<View>().last { it.isShown }
    }

    @Test
    fun rowsShowTheAdsAndPullToRefreshSyncsWithTheServer() {
        locateDevice(48.14, 17.10)
        val home = App.home()
        // The 1km distance shows only once both the feed and the location fix have arrived, so
        // this waits for both.
        App.settle(5000) { "1km" in App.texts(row(home, "Wooden bookshelf")) }
        // A row's texts in order are the title, its age, Reserved when the ad is reserved, the
        // city and the distance.
        assertEquals(listOf("Wooden bookshelf", "3 days ago", "Testville", "1km"), App.texts(row(home, "Wooden bookshelf")))
        assertEquals(listOf("Child's bicycle", "Reserved", "1 day ago", "Testville", "2km"), App.texts(row(home, "Child's bicycle")))
        val thumbnail = row(home, "Child's bicycle").findViewById<ImageView>(R.id.thumbnail)
        App.settle(8000) { thumbnail.drawable is BitmapDrawable }
        val pixel = (thumbnail.drawable as BitmapDrawable).bitmap.getPixel(10, 10)   // the seed's blue picture
        // Compares colour channels rather than objects, since the thumbnail is a bitmap decoded
        // from the server's image.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60)

        // Created at the default 48.15, 17.11. That is 0.01° north (about 1.1 km) and 0.01° east
        // (about 0.74 km) of the device, roughly 1.3 km in all, which the row rounds to "1km".
        val id = createAd("Garden chairs")
        pullToRefresh(home)
        App.settle(8000) { "Garden chairs" in App.texts(home) }
        assertEquals(listOf("Garden chairs", "just now", "Testville", "1km"), App.texts(row(home, "Garden chairs")))
        val list = list(home)
        // After a refresh that rebinds every row, no row may carry more than one text starting
        // with "Ad: ".
        assertTrue((0 until list.childCount).all { i -> App.texts(list.getChildAt(i)).count { it.startsWith("Ad: ") } <= 1 })

        // The debug endpoint unpublishes without a token; the next pull must drop this ad and keep
        // the seeded ones.
        post("/debug/ads/$id", "published=0")
        pullToRefresh(home)
        App.settle(8000) { "Garden chairs" !in App.texts(home) }
        assertFalse("Garden chairs" in App.texts(home))
        assertTrue("Wooden bookshelf" in App.texts(home))
    }

    @Test
    fun searchTakesThreeKeywordsAndFiltersByCategoryAndArea() {
        // Far kettle sits about 550 km from the device, far outside any local area. Both kettles
        // are in category 3.
        createAd("Red kettle", category = 3)
        createAd("Far kettle", lat = 52.52, lng = 13.40, category = 3)
        locateDevice(48.15, 17.11)
        val home = App.home()
        home.findViewById<View>(R.id.search_button).performClick()
        val search = home.findViewById<EditText>(R.id.search_filter_text)
        // Four words with a repeat and a double space. If "nowhere" counted, nothing would match.
        // Far kettle lacks "red", so only Red kettle is expected.
        search.setText("kettle red  kettle nowhere")
        // Waiting until the seeded bookshelf disappears means the filtered results have replaced
        // the full feed.
        App.settle(3000) { "Wooden bookshelf" !in App.texts(home) }
        assertEquals(listOf("Red kettle"), titles(home, "Red kettle", "Far kettle", "Wooden bookshelf"))
        search.setText("nothing-like-this")
        App.settle(3000) { "No ads found." in App.texts(home) }
        // The empty state puts its message and the save-search hint first.
        assertEquals(listOf("No ads found.", "Save this search to be notified of new ads."), App.texts(home).take(2))

        // Clearing the text leaves the category as the only filter.
        search.setText("")
        tap(home.window.decorView, "Categories")
        val categories = shadowOf(home).nextStartedActivityForResult
        // Robolectric does not run the started activity. So the picker is built from the captured
        // intent, and its result code and intent are handed back to home by hand.
        val picker = Robolectric.buildActivity(CategoryPickerActivity::class.java, categories.intent).setup().get()
        tap(picker.window.decorView, "Home & garden > Household")
        picker.findViewById<View>(R.id.accept_button).performClick()
        shadowOf(home).receiveResult(categories.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        App.settle(3000) { "Wooden bookshelf" !in App.texts(home) }
        // The picked category matches both kettles, created with category 3, but not the
        // bookshelf. The list is sorted because the order is not under test.
        assertEquals(listOf("Far kettle", "Red kettle"), titles(home, "Red kettle", "Far kettle", "Wooden bookshelf").sorted())
        assertTrue("Household" in App.texts(home))

        App.settle(1100)   // the filter bar takes one tap a second
        // The picked area must come back to home with an aoi extra.
        assertTrue(App.pickArea(home).hasExtra("aoi"))
        App.settle(3000) { "Far kettle" !in App.texts(home) }
        // With the chosen area applied, the distant kettle drops out and the filter bar names the
        // area "Chosen location".
        assertEquals(listOf("Red kettle"), titles(home, "Red kettle", "Far kettle"))
        assertTrue("Chosen location" in App.texts(home))

        App.settle(1100)   // the filter bar takes one tap a second
        // Picking the same category again clears it, which is why the bookshelf can come back
        // below.
        tap(home.window.decorView, "Household")
        val again = shadowOf(home).nextStartedActivityForResult
        val picker2 = Robolectric.buildActivity(CategoryPickerActivity::class.java, again.intent).setup().get()
        tap(picker2.window.decorView, "Home & garden > Household")
        picker2.findViewById<View>(R.id.accept_button).performClick()
        shadowOf(home).receiveResult(again.intent, shadowOf(picker2).resultCode, shadowOf(picker2).resultIntent)
        App.settle(1100)   // the filter bar takes one tap a second
        // The current-location button sets a 50km area around the fix, so Far kettle, hundreds of
        // kilometres off, stays out.
        home.findViewById<View>(R.id.current_location_button).performClick()
        App.settle(3000) { "Wooden bookshelf" in App.texts(home) }
        assertEquals(listOf("Red kettle", "Wooden bookshelf"), titles(home, "Red kettle", "Far kettle", "Wooden bookshelf"))
        assertTrue("50km" in App.texts(home))
    }

    @Test
    fun aSpaceTypedAfterAWordStaysInTheSearchField() {
        val home = App.home()
        home.findViewById<View>(R.id.search_button).performClick()
        val search = home.findViewById<EditText>(R.id.search_filter_text)
        search.setText("kettle ")
        App.settle(1000)
        // The exact text is compared, so any trimming applied to the field during the second of
        // settling would fail the test.
        assertEquals("kettle ", search.text.toString())
    }

    @Test
    @Config(shadows = [AddAnAdTest.Geocoding::class])
    fun theCurrentLocationFoundAfterTheScreenIsRecreatedIsTheNewScreensArea() {
        // The shadowed geocoder answers with this locality, which the area name must show.
        AddAnAdTest.Geocoding.found = listOf(Address(Locale.GERMANY).apply { locality = "Lindenau" })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission and GPS are on, but no fix is simulated, so the button's location request
        // stays pending.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val home = App.home()
        home.findViewById<View>(R.id.current_location_button).performClick()   // no fix yet: the app waits for one
        App.settle(500)
        // The ActivityController sits in a private field of the shadow. After recreate,
        // controller.get() returns the new activity, and home refers to the destroyed one.
        val controller = ReflectionHelpers.getField<ActivityController<MainActivity>>(shadowOf(home), "controller")
        controller.recreate()
        // The fix arrives only after recreation, so the new screen must take it as its area: 50km,
        // named after the geocoded locality.
        locateDevice(48.15, 17.11, grant = false)
        App.settle(3000) { "50km" in App.texts(controller.get()) }
        assertEquals("Lindenau", controller.get().findViewById<TextView>(R.id.aoi_name).text.toString())
    }

    @Test
    fun swipesHeartAndContextMenuMarkSeenAndFavouriteAds() {
        createAd("Blue vase")
        createAd("Green lamp")
        createAd("Taken stool", reserved = 1)
        val home = App.home()
        App.settle(3000) { "Green lamp" in App.texts(home) }
        // A left swipe on an unseen ad marks it seen.
        swipe(home, "Blue vase", -500f)
        assertEquals("Marked as seen", ShadowToast.getTextOfLatestToast())
        swipe(home, "Green lamp", -500f)
        // A second swipe on the same row toggles it back, so only the last toast is checked.
        swipe(home, "Green lamp", -500f)
        assertEquals("Marked as not seen", ShadowToast.getTextOfLatestToast())
        row(home, "Green lamp").findViewById<View>(R.id.button_heart).performClick()
        App.settle(1000)
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast())

        val menu = contextMenu(home)
        // The menu's texts are the two switch labels and the mark-all action, in that order.
        assertEquals(listOf("Show seen ads", "Show reserved ads", "Mark all as seen"), App.texts(menu))
        // Toggling the seen switch hides the one ad still marked seen; Green lamp was unmarked, so
        // it stays.
        menu.findViewById<Switch>(R.id.seen_switch).performClick()
        App.settle(3000) { "Blue vase" !in App.texts(home) }
        assertEquals(listOf("Green lamp", "Taken stool"), titles(home, "Taken stool", "Green lamp", "Blue vase").sorted())
        // The reserved switch then hides the reserved stool.
        menu.findViewById<Switch>(R.id.reserved_switch).performClick()
        App.settle(3000) { "Taken stool" !in App.texts(home) }
        assertEquals(listOf("Green lamp"), titles(home, "Taken stool", "Green lamp", "Blue vase"))
        // With seen ads hidden, marking everything seen empties the feed, so the empty message
        // comes first.
        menu.findViewById<View>(R.id.mark_all_as_seen).performClick()
        confirm()
        App.settle(3000) { "No ads found." in App.texts(home) }
        assertEquals("No ads found.", App.texts(home)[0])

        tap(home.window.decorView, "Favourite ads")
        App.settle(3000) { "Green lamp" in App.texts(home) }
        // The favourites list shows the hearted lamp even though it is now seen and seen ads are
        // hidden.
        assertEquals(listOf("Green lamp"), titles(home, "Blue vase", "Green lamp", "Wooden bookshelf"))
        row(home, "Green lamp").findViewById<View>(R.id.button_heart).performClick()
        // the list may empty before the write's callback shows the toast
        App.settle(2000) { "No ads found." in App.texts(home) && ShadowToast.getTextOfLatestToast() == "Removed from favourites" }
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast())
        assertEquals("No ads found.", App.texts(home)[0])
    }

    @Test
    fun anAdMarkedSeenStaysInTheFavouritesWhileSeenAdsAreHidden() {
        // The ad is hearted before seen ads are hidden and the favourites list is opened. So the
        // swipe marks a favourite as seen while it is on that list.
        createAd("Pink jug")
        val home = App.home()
        App.settle(3000) { "Pink jug" in App.texts(home) }
        row(home, "Pink jug").findViewById<View>(R.id.button_heart).performClick()
        contextMenu(home).findViewById<Switch>(R.id.seen_switch).performClick()
        tap(home.window.decorView, "Favourite ads")
        App.settle(3000) { "Pink jug" in App.texts(home) }
        swipe(home, "Pink jug", -500f)
        assertEquals("Marked as seen", ShadowToast.getTextOfLatestToast())
        App.settle(1000)
        assertEquals(listOf("Pink jug"), titles(home, "Pink jug"))
    }

    @Test
    fun listLayoutSwipesRightToFavourite() {
        createAd("Old chair")
        // Installs that kept the list layout (stored layout type 0) swipe both ways.
        app.getSharedPreferences("Settings", 0).edit().putInt("feed_layout_type", 0).commit()
        val home = App.home()
        App.settle(3000) { "Old chair" in App.texts(home) }
        // A positive dx swipes right, which this layout maps to adding to favourites.
        swipe(home, "Old chair", 500f)
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast())
        home.findViewById<View>(R.id.menu_button).performClick()
        tap(home.window.decorView, "Favourite ads")
        App.settle(3000) { "Old chair" in App.texts(home) }
        assertEquals(listOf("Old chair"), titles(home, "Old chair", "Wooden bookshelf"))
    }

    @Test
    fun contactedAdsListTheAdsWhoseAdvertiserWasCalled() {
        createAd("Yellow rug")
        val home = App.home()
        App.settle(3000) { "Yellow rug" in App.texts(home) }
        // Opening the row shows the detail. Its phone button goes through the contact warning to
        // the phone dialog, and copying the number is what makes the ad count as contacted.
        row(home, "Yellow rug").performClick()
        App.settle(3000) { home.findViewById<View>(R.id.fab_phone) != null }
        home.findViewById<View>(R.id.fab_phone).performClick()
        App.settle(1000)
        lastDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()   // the contact warning
        App.settle(1000)
        lastDialog().listView.performItemClick(null, 0, 0)                   // copy the number
        App.settle(1000)
        // Back leaves the detail for the feed before the menu is opened.
        home.onBackPressed()
        App.settle(2000)
        home.findViewById<View>(R.id.menu_button).performClick()
        tap(home.window.decorView, "Contacted ads")
        App.settle(3000) { "Yellow rug" in App.texts(home) }
        assertEquals(listOf("Yellow rug"), titles(home, "Yellow rug", "Wooden bookshelf"))
    }

    @Test
    fun nearestAdsAskForThePermissionAndTheSettingsThenSortByDistance() {
        // At the device fix 48.72, 21.26, Near table lies 0.02° south (about 2.2 km) and 0.06°
        // west (about 4.4 km), roughly 4.9 km in all, shown as "5km".
        createAd("Near table", lat = 48.70, lng = 21.20)
        createAd("Far table", lat = 47.50, lng = 19.04)
        val home = App.home()
        home.findViewById<View>(R.id.menu_button).performClick()
        tap(home.window.decorView, "Nearest ads")
        val permission = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), permission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        // With both providers off, the app answers the grant by starting the location settings
        // screen instead of locating.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // Robolectric does not answer permission requests, so the grant result is passed in by
        // hand; 0 is PackageManager.PERMISSION_GRANTED.
        home.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions, intArrayOf(0))
        App.settle(500)
        val settings = shadowOf(home).nextStartedActivityForResult
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)

        // GPS and a fix are in place before the settings screen returns its result, which is what
        // the app finds when it resumes.
        locateDevice(48.72, 21.26, grant = false)
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK, null)
        // The expected nearest-first order. It puts the seeded box of novels before Near table and
        // the seeded bookshelf last.
        val sorted = listOf("Box of paperback novels", "Near table", "Far table", "Wooden bookshelf")
        App.settle(8000) { "Nearest ads" in App.texts(home) && titles(home, *sorted.toTypedArray()) == sorted &&
            "5km" in App.texts(row(home, "Near table")) }
        assertEquals(listOf("Box of paperback novels", "Near table", "Far table", "Wooden bookshelf"),
            titles(home, "Box of paperback novels", "Near table", "Far table", "Wooden bookshelf"))
        assertEquals(listOf("Near table", "just now", "Testville", "5km"), App.texts(row(home, "Near table")))
    }
}
