/*
 * Opens ad details from the home feed under Robolectric and checks what each screen shows and
 * starts: ad pages, the image viewer, contact dialogs, sharing, the popup menu, the map and the
 * seller's ads. Every test starts from a home screen built in @Before, after fine location is
 * granted and one GPS fix is simulated, so distances are measured from that point. Navigation goes
 * through the DetailScreens helpers. Activities the app starts are captured with started() and,
 * where a test needs them, built by hand from the captured intent. Ads created by giveAway are
 * recorded in created and unpublished after each test.
 */
package sk.fennorix.dzo.uicontrollers

import android.Manifest
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import app.segments.AppSettings
import app.segments.Segment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.squareup.picasso.Picasso
import com.veinhorn.scrollgalleryview.ScrollGalleryView
import gratis.zu.verschenken.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sk.fennorix.dzo.uicontrollers.DetailScreens.openDetail
import sk.fennorix.dzo.uicontrollers.DetailScreens.page
import sk.fennorix.dzo.uicontrollers.DetailScreens.screen
import sk.fennorix.dzo.uicontrollers.DetailScreens.tapForDialog
import sk.fennorix.dzo.uicontrollers.DetailScreens.texts
import sk.fennorix.location.ImageViewActivity
import sk.fennorix.location.MainActivity
import sk.fennorix.location.MapViewActivity
import sk.fennorix.location.appComponent
import testing.App
import testing.LocalServer
import testing.await
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/** Ad detail from the feed: pages, images, contact actions with the publication check, the menu. */
@RunWith(RobolectricTestRunner::class)
class DetailFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations = app.getSystemService(LocationManager::class.java)
    /**
     * The device position for every test. The bicycle is 311km from it, and the map test simulates
     * it again to give the map screen a fix.
     */
    private val sampleton = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.70; longitude = 21.25; time = System.currentTimeMillis() }
    private lateinit var home: MainActivity

    @Before
    fun home() {
        // Permission and a fix come before App.home, so the feed can measure distances from its
        // first load.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).simulateLocation(sampleton)
        home = App.home()
    }

    /**
     * Looks on the current screen fragment's view; requireView throws if that fragment has no view
     * yet.
     */
    private fun fab(id: Int) = screen(home).requireView().findViewById<View>(id)

    private fun menu(): View {
        fab(R.id.context_menu_button).performClick()
        // The menu is a popup window, so its content comes from the latest popup rather than from
        // the activity's views.
        return shadowOf(app).latestPopupWindow.contentView
    }

    /** The activity that the app starts once the looper runs. */
    private fun started(): Intent {
        // Peeking does not consume the intent while waiting. nextStartedActivity then takes it, so
        // successive calls see successive starts.
        App.settle(3000) { shadowOf(home).peekNextStartedActivity() != null }
        return shadowOf(home).nextStartedActivity
    }

    @Test
    fun pagesShowTheAdWithItsImagesAndSwipeToTheNeighbour() {
        openDetail(home, "Child's bicycle", "16 inch wheels, blue, with stabilisers.")
        val bicycle = page(home)
        App.settle(5000) { bicycle.findViewById<ImageView>(R.id.image).drawable != null }
        assertNotNull(bicycle.findViewById<ImageView>(R.id.image).drawable)
        val texts = App.texts(bicycle)
        assertTrue(texts.toString(), texts.containsAll(listOf("Child's bicycle", "Reserved", "1 day ago", "311km", "2")))

        bicycle.findViewById<View>(R.id.imageLayout).performClick()
        // The image layout starts the viewer with the ad's images as a string-array extra, two for
        // the bicycle.
        val images = started()
        assertEquals(2, images.getStringArrayExtra("images")!!.size)
        val viewer = Robolectric.buildActivity(ImageViewActivity::class.java, images).setup().get()
        // The viewer labels its position as index over count: 1/2, then 2/2 after moving to the
        // second image.
        assertEquals("1/2", viewer.findViewById<TextView>(R.id.image_description_my).text)
        viewer.findViewById<ScrollGalleryView>(R.id.scroll_gallery_view).setCurrentItem(1)
        assertEquals("2/2", viewer.findViewById<TextView>(R.id.image_description_my).text)

        // Moving the pager one page on shows the neighbouring ad, the bookshelf, which is not
        // reserved.
        screen(home).requireView().findViewById<ViewPager2>(R.id.pager).currentItem += 1
        App.settle(5000) { "Five shelves, light oak colour, 180 cm tall. Pick up only." in App.texts(home) }
        assertTrue(App.texts(page(home)).containsAll(listOf("Wooden bookshelf", "3 days ago")))
        assertFalse("Reserved" in App.texts(page(home)))
    }

    @Test
    fun contactActionsAskTheServerFirstAndThePhoneWarnsThenCallsOrCopies() {
        // Telephony is reported present so that the device counts as able to call.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        openDetail(home, "Child's bicycle", "16 inch wheels, blue, with stabilisers.")
        App.settle(3000) { fab(R.id.fab_phone).isShown }

        // While the setting is on, the warning comes before the phone dialog, and its neutral
        // button leads on to that dialog.
        val warning = tapForDialog(fab(R.id.fab_phone))
        assertTrue(texts(warning).toString(), "I understand" in texts(warning))
        val phone = tapForDialog(warning.getButton(AlertDialog.BUTTON_NEUTRAL))
        // The first text is the dialog's title, so the list items Call, Send SMS and Copy number
        // sit at indices 0, 1 and 2.
        assertEquals(listOf("Phone: +10000000001", "Call", "Send SMS", "Copy number"), texts(phone))
        phone.listView.performItemClick(null, 0, 0)
        assertEquals("+10000000001", started().data!!.schemeSpecificPart)

        // With the warning off, the phone button opens the phone dialog directly, and item 2
        // copies the number.
        AppSettings(app).isContactWarningEnabled = false
        tapForDialog(fab(R.id.fab_phone)).listView.performItemClick(null, 2, 2)
        assertEquals("+10000000001", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("+10000000001 copied to the clipboard", ShadowToast.getTextOfLatestToast())

        fab(R.id.fab_share).performClick()
        // Share starts a chooser, and the text sits in the intent wrapped as EXTRA_INTENT: the
        // title, a newline, then a link ending in the ad's id, 2.
        val shared = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.startsWith("Child's bicycle\nhttp://") && "/ads/2\n" in shared)
    }

    @Test
    fun shareTappedBeforeTheAdHasLoadedDoesNotCrash() {
        DetailScreens.tapRow(home, "Child's bicycle")
        // Runs main-looper tasks one at a time, at most 1000, until the DetailFragment has a view.
        // That way share is tapped before the ad's data has loaded.
        repeat(1000) { if ((screen(home) as? DetailFragment)?.view == null) shadowOf(Looper.getMainLooper()).runOneTask() }
        fab(R.id.fab_share).performClick()
        App.settle(3000) { shadowOf(home).peekNextStartedActivity() != null }
        // The test passes when the detail is still the current screen after the tap.
        assertTrue(screen(home) is DetailFragment)
    }

    @Test
    fun aPageWhoseLoadFailedIsSkippedAndThePhoneIsTheShownAdsOne() {
        AppSettings(app).isContactWarningEnabled = false
        openDetail(home, "Child's bicycle", "16 inch wheels, blue, with stabilisers.")
        DetailScreens.post("/debug/ads/1", mapOf("published" to "0"))   // the bookshelf, the next and last page
        try {
            // The filter repository refetches before swiping, so the pager's next load meets the
            // unpublished bookshelf.
            app.appComponent.provideFilterRepository().fetchFromNetwork(Segment.DE).await()
            val pager = screen(home).requireView().findViewById<ViewPager2>(R.id.pager)
            pager.currentItem += 1   // the bookshelf's load fails
            App.settle(2000)
            pager.currentItem -= 1
            App.settle(2000)
            pager.currentItem += 1   // back to the bicycle
            App.settle(5000) { "16 inch wheels, blue, with stabilisers." in App.texts(home) && fab(R.id.fab_phone).isShown }
            // The dialog must show the bicycle's number, not one left over from the failed page.
            assertEquals("Phone: +10000000001", texts(tapForDialog(fab(R.id.fab_phone)))[0])
        } finally {
            // Republishes the seeded bookshelf even when the test fails, since other tests expect
            // it in the feed.
            DetailScreens.post("/debug/ads/1", mapOf("published" to "1"))
        }
    }

    @Test
    fun anAdWithoutImagesOrPhoneShowsWithoutThemAndAnUnpublishedOneIsNotContacted() {
        val token = DetailScreens.login("ben@example.local", "ben-pass-2")
        // Posted with an empty contact phone and no images; home is rebuilt below so its feed
        // includes this ad.
        val created = DetailScreens.post("/api/ads/ad", mapOf("title" to "Plain garden chair", "description" to "No photos, mail only.",
            "category_id" to "2", "city" to "Sampleton", "contact_phone" to "", "location_latitude" to "48.72", "location_longitude" to "21.26"), token)
        val id = Regex("\"id\":(\\d+)").find(created)!!.groupValues[1]
        home.finish()
        home = App.home()
        openDetail(home, "Plain garden chair", "No photos, mail only.")
        App.settle(1000)
        assertFalse(fab(R.id.fab_phone).isShown)
        assertFalse(page(home).findViewById<View>(R.id.imageLayout).isShown)
        assertFalse("Call" in App.texts(menu()))
        // Dismissed so the later dialog is not stacked on the open popup.
        shadowOf(app).latestPopupWindow.dismiss()

        DetailScreens.post("/debug/ads/$id", mapOf("published" to "0"))
        // Unpublished after the screen loaded, so the mail button asks the server first and shows
        // the unavailable dialog instead of starting mail.
        assertEquals(listOf("This ad is no longer available.", "OK"), texts(tapForDialog(fab(R.id.fab_mail))))
        assertTrue(screen(home) is DetailFragment)
    }

    @Test
    fun menuNavigatesShowsTheMapReportsByMailAndOpensTheSellersAds() {
        for ((name, action, scheme) in listOf(Triple("Nav", Intent.ACTION_VIEW, "geo"), Triple("Mail", Intent.ACTION_SENDTO, "mailto"))) {
            // The local app shadows the field, so the package manager is reached through this.app.
            // Each registered activity gives the geo view or mailto send intent a handler, so the
            // app can start it.
            val app = ComponentName("other.app", "other.app.$name")
            shadowOf(this.app.packageManager).addActivityIfNotPresent(app)
            shadowOf(this.app.packageManager).addIntentFilterForActivity(app,
                IntentFilter(action).apply { addDataScheme(scheme); addCategory(Intent.CATEGORY_DEFAULT) })
        }
        openDetail(home, "Child's bicycle", "16 inch wheels, blue, with stabilisers.")

        menu().findViewById<View>(R.id.navigate).performClick()
        // Navigation starts a geo URI at the ad's place, 48.153, 17.12.
        assertTrue(started().data.toString().startsWith("geo:48.153,17.12"))

        menu().findViewById<View>(R.id.show_on_map).performClick()
        val map = Robolectric.buildActivity(MapViewActivity::class.java, started()).setup().get()
        var googleMap: GoogleMap? = null
        (map.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { googleMap = it }
        App.settle(3000) { googleMap?.cameraPosition?.zoom == 13f }
        assertEquals(17.12, googleMap!!.cameraPosition.target.longitude, 1e-6)
        // The marker count is read from a private field of GoogleMap; one marker means only the ad
        // is drawn.
        assertEquals(1, (GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(googleMap) as List<*>).size)
        // A fresh fix is simulated for the map screen, which then shows the address and the 311km
        // distance.
        shadowOf(locations).simulateLocation(sampleton)
        App.settle(1000) { map.findViewById<TextView>(R.id.distance).text.isNotEmpty() }
        assertTrue(App.texts(map).containsAll(listOf("7 Example Road, Testville", "311km")))
        map.findViewById<View>(R.id.fab_eye).performClick()
        // The eye zooms out to fit both the ad and the device, so the centre's longitude falls
        // between their longitudes, 17.12 and 21.25.
        assertTrue(googleMap!!.cameraPosition.zoom < 13f && googleMap!!.cameraPosition.target.longitude in 17.12..21.25)

        // Each report dialog's positive button starts a mailto whose subject names the ad (id 2)
        // or its user (id 1).
        tapForDialog(menu().findViewById(R.id.action_report)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(started().data.toString().startsWith("mailto:report@example.local?subject=Report%20ad%202"))
        tapForDialog(menu().findViewById(R.id.action_report_user)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(started().data.toString().startsWith("mailto:report@example.local?subject=Report%20user%201"))

        // The user line opens the seller's ad list. A detail opened from there is the variant
        // without the seller's-ads link.
        page(home).findViewById<View>(R.id.user_line).performClick()
        App.settle(5000) { "Ads by Anna Tester" in App.texts(home) && "Wooden bookshelf" in App.texts(home) }
        assertTrue(screen(home) is AdBrowserUserAdsFragment)
        openDetail(home, "Wooden bookshelf", "Five shelves, light oak colour, 180 cm tall. Pick up only.")
        assertTrue(screen(home) is DetailWithoutUserAdsFragment)
    }

    @Test
    fun theMapsEyeTappedBeforeTheMapIsLaidOutLeavesTheMapToShowTheAd() {
        openDetail(home, "Child's bicycle", "16 inch wheels, blue, with stabilisers.")
        menu().findViewById<View>(R.id.show_on_map).performClick()
        // The map is created, started and resumed but not made visible, so it is not laid out when
        // the eye is tapped; visible() comes only afterwards.
        val shown = Robolectric.buildActivity(MapViewActivity::class.java, started()).create().start().resume()
        // A current location exists, so the eye has both points available when tapped.
        assertNotNull(app.appComponent.provideLocationService().currentLocation())
        shown.get().findViewById<View>(R.id.fab_eye).performClick()
        var googleMap: GoogleMap? = null
        (shown.visible().get().supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { googleMap = it }
        App.settle(3000) { googleMap?.cameraPosition?.zoom == 13f }
        assertEquals(17.12, googleMap!!.cameraPosition.target.longitude, 1e-6)
    }

    /**
     * Logs in once per test instance, at the first giveAway that needs the token.
     */
    private val ben by lazy { DetailScreens.login("ben@example.local", "ben-pass-2") }
    private val created = mutableListOf<String>()

    /** Ben's ad without a place, with a one-pixel picture if asked; returns its id. */
    private fun giveAway(title: String, picture: Boolean = false): String = Regex("\"id\":(\\d+)").find(DetailScreens.post("/api/ads/ad",
        mapOf("title" to title, "description" to "$title, to give away.", "category_id" to "3") +
            if (picture) mapOf("images_to_add" to "[\"${upload()}\"]") else mapOf(), ben))!!.groupValues[1].also { created += it }

    /** The ads a test gave away leave the feed of the tests that follow. */
    @After
    fun unpublish() = created.forEach { DetailScreens.post("/debug/ads/$it", mapOf("published" to "0")) }

    /** Uploads a one-pixel picture as a temporary image and returns its name. */
    private fun upload(): String {
        val c = URL(LocalServer.url + "/?option=com_adsmanager&task=upload").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0")
        // A hand-built multipart body with boundary b0, holding one part named file with the PNG
        // bytes followed by the closing boundary.
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        c.outputStream.use { it.write("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"dot.png\"\r\n\r\n".toByteArray() + png + "\r\n--b0--\r\n".toByteArray()) }
        // The reply's tmpfile value is the name that giveAway passes in images_to_add.
        return Regex("\"tmpfile\":\"([\\w.]+)\"").find(c.inputStream.readBytes().decodeToString())!!.groupValues[1]
    }

    @Test
    fun aRecycledPageOfAnAdWithoutAPlaceShowsNoDistance() {
        // The three lamps are the newest ads, so the pager walks back through them from the
        // bookshelf, after home is rebuilt to list them.
        for (n in 1..3) giveAway("Unplaced lamp $n")
        home.finish()
        home = App.home()
        openDetail(home, "Wooden bookshelf", "Five shelves, light oak colour, 180 cm tall. Pick up only.")
        val pager = screen(home).requireView().findViewById<ViewPager2>(R.id.pager)
        // swiping back to the newest ads, the lamps' pages reuse rows that showed ads with a place
        while (pager.currentItem > 0) {
            pager.currentItem -= 1
            // runCatching covers the moment the pager has no current page. A text ending in "ago"
            // or reading "just now" shows that the page has loaded.
            App.settle(5000) { runCatching { App.texts(page(home)) }.getOrNull().orEmpty().any { it.endsWith("ago") || it == "just now" } }
            val texts = App.texts(page(home))
            if (texts.any { it.startsWith("Unplaced lamp") }) assertFalse(texts.toString(), texts.any { it.endsWith("km") })
        }
    }

    @Test
    fun aPictureThatFailsIsNoLongerFetchedOnceItsPageIsRecycled() {
        // a second apart, so the feed lists the plain vase first, then the pictured vases, then the stool
        val stool = giveAway("Pictured stool", picture = true)
        Thread.sleep(1100)
        for (n in 1..3) giveAway("Pictured vase $n", picture = true)
        Thread.sleep(1100)
        giveAway("Plain vase")
        home.finish()
        home = App.home()
        // the stool's row is below the screen, so its picture was not fetched before the server lost it
        val imageId = Regex("\"images\":\\[\\{\"id\":(\\d+)").find(LocalServer.get("/api/ads/ad/$stool"))!!.groupValues[1]
        DetailScreens.post("/api/ads/ad/$stool", mapOf("images_to_remove" to "[{\"id\":$imageId}]"), ben)
        openDetail(home, "Pictured stool", "Pictured stool, to give away.")
        val pager = screen(home).requireView().findViewById<ViewPager2>(R.id.pager)
        while (pager.currentItem > 0) {
            pager.currentItem -= 1
            App.settle(1000)
        }
        // the stool's row now shows the plain vase; each fetch of the lost picture would miss Picasso's cache
        assertTrue("Plain vase" in App.texts(page(home)))
        // Misses counted before and after two idle seconds must match, so no recycled page is
        // still fetching the lost picture.
        val misses = Picasso.get().snapshot.cacheMisses
        App.settle(2000)
        assertEquals(misses, Picasso.get().snapshot.cacheMisses)
    }
}
