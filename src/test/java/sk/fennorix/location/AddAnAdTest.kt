/*
 * Exercises the ad submission flow under Robolectric with native graphics: the category dialogs,
 * photos picked and reordered through the camera screen, and addresses from search, current
 * location or a dragged map marker. It also covers login through AccountManager, the contact
 * details and the submit. The Geocoding shadow replaces Geocoder, so every lookup answers with its
 * shared found list, which each test sets before the step that geocodes. Activities are built by
 * hand from the intents their callers started, and results are fed back with receiveResult, so
 * each screen's result takes the same path it would on a device. Outcomes are read from the local
 * server's debug state, dialogs, toasts and the home feed.
 */
package sk.fennorix.location

import accounts.AccountUtils
import adfilter.ImageResizer
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.segments.Segment
import auth.AuthApiClient
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.libraries.places.widget.AutocompleteActivity
import gratis.zu.verschenken.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import photopicker.ImagePreviewViewModel
import sk.fennorix.dzo.JoomlaApi.authorization.Authenticator
import sk.fennorix.dzo.JoomlaApi.authorization.AuthenticatorActivity
import sk.fennorix.dzo.camera.CameraActivity
import testing.App
import testing.LocalServer
import testing.await

/** Add an ad (issue 14): the drawer's entry, the form with its photos, address, category and contact, and the submit. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AddAnAdTest.Geocoding::class])
class AddAnAdTest {
    /** Android's Geocoder answering every lookup, by point or by name, with [found]. */
    @Implements(Geocoder::class)
    class Geocoding {
        /**
         * A reverse lookup ignores the point and returns at most max entries of found.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> = found.take(max)

        /**
         * A name lookup answers through the listener before it returns, with at most max entries
         * of found.
         */
        @Implementation
        fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) = listener.onGeocode(found.take(max))

        companion object {
            // Shared by every instance and kept between tests in one process, so each test sets it
            // before the step that needs it.
            var found = listOf<Address>()
            // Reports a geocoder as present, so code that checks isPresent goes on to the lookups
            // above.
            @JvmStatic @Implementation fun isPresent() = true
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * A one-element list whose address line is the text the form shows; the city is set as both
     * locality and admin area.
     */
    private fun address(line: String, lat: Double, lng: Double, city: String) = listOf(Address(Locale.GERMANY).apply {
        setAddressLine(0, line); latitude = lat; longitude = lng; locality = city; adminArea = city; countryCode = "DE"
    })

    /**
     * Encodes a blank bitmap of this size, as JPEG at quality 90 by default; the test later
     * decodes an uploaded copy to check that width and height survived.
     */
    private fun picture(width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG) =
        ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, it) }.toByteArray()

    /**
     * Flattens a view tree depth first, each parent before its children, so filterIsInstance can
     * find widgets whose ids are unknown, such as those on the Places search screen.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * getShownDialogs also keeps dismissed dialogs; filtering on isShowing leaves only those still
     * on screen.
     */
    private fun shownDialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** Taps a category in the open picker dialog. */
    private fun pickCategory(position: Int) {
        // Assumes that the latest dialog is the category picker and that the row at this position
        // is bound; otherwise the !! throws.
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        App.settle(200)
    }

    private fun signIn() {
        // Logs in against the local server and blocks on the token; the account type comes from
        // the current segment's auth server, so the segment must be set before this is called.
        val token = AuthApiClient(app.appComponent.provideNetworkClient()).login("anna@example.local", "anna-pass-1", "Full access").await()
        val account = Account("anna@example.local", AccountUtils.accountType(app.appComponent.provideSegmentConfigStore().current.joomlaAuthServer))
        // The token is stored under the same "Full access" scope that the login uses.
        AccountManager.get(app).run { addAccountExplicitly(account, null, null); setAuthToken(account, "Full access", token) }
        // Marks this account as the current one, whose profile fills the form's contact details.
        app.appComponent.provideAccountNameProvider().setAccountName("anna@example.local")
    }

    /** The app makes one ImageResizer per process; each test here starts an app of its own. */
    @Before @After
    fun oneResizerPerApp() = ImageResizer::class.java.getDeclaredField("initialized").run { isAccessible = true; setBoolean(null, false) }

    @Test
    fun anAdPostedFromTheDrawerAfterLoggingInReachesTheServerWithItsPhotosAndTheFeedAfterSync() {
        val home = App.home()
        // The first drawer row opens the form for a result, which home later receives.
        home.findViewById<RecyclerView>(R.id.menu_item_recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(home).nextStartedActivityForResult
        // Keeps the controller as well as the activity, so the login step can pause, stop and
        // restart the form.
        val form = Robolectric.buildActivity(AddAnAdActivity::class.java, started.intent).setup()
        val add = form.get()
        App.settle(500)

        // The category dialog opens at once; Leisure has subcategories, so a second dialog follows.
        pickCategory(2)
        // The follow-up dialog lists the parent name first and then its children, so position 0
        // picks the first child, Bicycles.
        assertEquals(listOf("Leisure", "Bicycles", "Sports gear", "Books & media"), App.texts(ShadowDialog.getLatestDialog().window!!.decorView))
        pickCategory(0)
        assertEquals("Bicycles", add.findViewById<EditText>(R.id.ad_category).text.toString())
        assertTrue(shownDialogs().isEmpty())

        // Photos: three picked at once (a content Uri and two files), each copied with a thumbnail;
        // the third is deleted in the viewer and the other two change places.
        add.findViewById<View>(R.id.picture1).performClick()
        val cameraStart = shadowOf(add).nextStartedActivityForResult
        val camera = Robolectric.buildActivity(CameraActivity::class.java, cameraStart.intent).setup().get()
        camera.findViewById<View>(R.id.add_photo_button).performClick()
        val pick = shadowOf(camera).nextStartedActivityForResult
        // The add photo button asks for images through GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val content = Uri.parse("content://photos.example/1")
        // Registers the 400x300 JPEG bytes so that opening the content Uri reads them.
        shadowOf(app.contentResolver).registerInputStream(content, picture(400, 300).inputStream())
        val tall = File(app.cacheDir, "tall.jpg").apply { writeBytes(picture(200, 300)) }
        val png = File(app.cacheDir, "small.png").apply { writeBytes(picture(50, 50, Bitmap.CompressFormat.PNG)) }
        // A multiple selection arrives as ClipData in this order: the content Uri, the tall file,
        // then the PNG, which makes three items.
        val picked = Intent().apply { clipData = ClipData.newRawUri("", content).apply { addItem(ClipData.Item(Uri.fromFile(tall))); addItem(ClipData.Item(Uri.fromFile(png))) } }
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, picked)
        App.settle(300)
        val preview = camera.findViewById<RecyclerView>(R.id.recyclerView)
        val photos = preview.adapter as ImagePreviewViewModel.Adapter
        assertEquals(3, photos.imageCount)
        // Every copied image's thumbnail path is its original path plus "_t", and the thumbnail
        // file exists.
        assertTrue(photos.getItems().all { it.image!!.thumbnail == it.image!!.original + "_t" && File(it.image!!.thumbnail).exists() })

        // Opens the third picture, the PNG, in the viewer.
        preview.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val viewerStart = shadowOf(camera).nextStartedActivityForResult
        val viewer = Robolectric.buildActivity(ImageViewActivity::class.java, viewerStart.intent).setup().get()
        viewer.findViewById<View>(R.id.delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        App.settle(200)
        viewer.findViewById<View>(R.id.back).performClick()
        // The viewer's result, which carries the deletion, is delivered back to the camera screen
        // by hand.
        shadowOf(camera).receiveResult(viewerStart.intent, shadowOf(viewer).resultCode, shadowOf(viewer).resultIntent)
        assertEquals(2, photos.imageCount)
        // What dragging the first picture onto the second calls.
        photos.moveItem(preview.findViewHolderForAdapterPosition(0)!!, preview.findViewHolderForAdapterPosition(1)!!)
        // After the swap the 200x300 picture comes first, which the upload check below relies on;
        // accepting returns the list to the form.
        camera.findViewById<View>(R.id.accept_button).performClick()
        shadowOf(add).receiveResult(cameraStart.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)

        // Address: the picker starts with the search, whose first choice ends it.
        Geocoding.found = address("Hauptstrasse 1, 10115 Berlin", 52.53, 13.38, "Berlin")
        add.findViewById<View>(R.id.ad_delivery_address_edit_text).performClick()
        val addressStart = shadowOf(add).nextStartedActivityForResult
        val addressPicker = Robolectric.buildActivity(AddressPickerActivity::class.java, addressStart.intent).setup().get()
        // Started without a point, the picker opens the search straight away.
        val searchStart = shadowOf(addressPicker).nextStartedActivityForResult
        val search = Robolectric.buildActivity(AutocompleteActivity::class.java, searchStart.intent).setup().get()
        // Types the query and sends the search action; the geocoding shadow supplies the results.
        views(search.window.decorView).filterIsInstance<EditText>().first().apply { setText("Hauptstrasse 1") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        App.settle(300)
        // Clicking the first result finishes the search with that place.
        views(search.window.decorView).filterIsInstance<ListView>().first().run { performItemClick(getChildAt(0), 0, 0) }
        shadowOf(addressPicker).receiveResult(searchStart.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        // The picker finishes on the search's result, without a map step.
        assertTrue(addressPicker.isFinishing)
        shadowOf(add).receiveResult(addressStart.intent, shadowOf(addressPicker).resultCode, shadowOf(addressPicker).resultIntent)
        assertEquals("Hauptstrasse 1, 10115 Berlin", add.findViewById<EditText>(R.id.ad_delivery_address_edit_text).text.toString())

        add.findViewById<EditText>(R.id.ad_title).setText("Reading lamp with green shade")
        add.findViewById<EditText>(R.id.ad_description).setText("Works well, collect in Berlin")

        // Not logged in: submit starts the login (AccountManager's add-account flow, which opens
        // the app's login screen with the reason) and sends nothing.
        add.findViewById<View>(R.id.submit).performClick()
        // Pops the options of the last add-account request; REASON carries the reason string that
        // the login screen shows.
        val options = shadowOf(AccountManager.get(app)).nextAddAccountOptions
        assertEquals(app.getString(R.string.login_reason_ad), options.getString("REASON"))
        val type = AccountUtils.accountType(app.appComponent.provideSegmentConfigStore().current.joomlaAuthServer)
        // Calls the authenticator directly, as AccountManager would, to get the intent for the
        // login screen.
        val loginIntent = Authenticator(app).addAccount(null, type, "Full access", null, options).getParcelable<Intent>(AccountManager.KEY_INTENT)!!
        // Moves the form behind the login screen as on a device; restart and resume below bring it
        // back.
        form.pause().stop()
        val login = Robolectric.buildActivity(AuthenticatorActivity::class.java, loginIntent).setup().get()
        assertTrue(App.texts(login).contains(app.getString(R.string.login_reason_ad)))
        login.findViewById<EditText>(R.id.username).setText("anna@example.local")
        login.findViewById<EditText>(R.id.password).setText("anna-pass-1")
        login.findViewById<View>(R.id.button_login).performClick()
        // Waits up to eight seconds for the login screen to finish after the server accepts the
        // credentials.
        App.settle(8000) { login.isFinishing }
        form.restart().resume()

        // Back from the login, the contact details come from the profile; the user taps submit again.
        App.settle(5000) { "anna@example.local" in add.findViewById<TextView>(R.id.contact_info_summary_text).text }
        // The summary shows the profile's name, phone and email, one per line.
        assertEquals("Anna Tester\n+10000000001\nanna@example.local", add.findViewById<TextView>(R.id.contact_info_summary_text).text.toString())
        add.findViewById<View>(R.id.submit).performClick()
        // A successful submit uploads the ad and finishes the form with RESULT_OK.
        App.settle(10000) { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)

        // The server holds the ad with both photos, in their new order.
        val ads = JSONObject(LocalServer.get("/debug/state")).getJSONArray("ads")
        // single fails if the title appears on the server zero times or more than once.
        val ad = (0 until ads.length()).map { ads.getJSONObject(it) }.single { it.getString("title") == "Reading lamp with green shade" }
        // Checks the category, the name and email from the profile, and the address and city from
        // the geocoded choice.
        assertEquals(listOf("10", "Anna Tester", "anna@example.local", "Hauptstrasse 1, 10115 Berlin", "Berlin"),
            listOf(ad.getString("categoryId"), ad.getString("name"), ad.getString("email"), ad.getJSONObject("location").getString("address"), ad.getString("city")))
        val images = ad.getJSONArray("images")
        assertEquals(2, images.length())
        // Downloads the first stored image; its 200x300 size shows that the upload kept the
        // swapped order.
        val first = URL(LocalServer.url + "/images/com_adsmanager/contents/" + images.getJSONObject(0).getString("path")).readBytes()
        assertEquals(200 to 300, BitmapFactory.decodeByteArray(first, 0, first.size).run { width to height })

        // Home shows My account with the message, then the feed shows the ad after a pull to refresh.
        shadowOf(home).receiveResult(started.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        App.settle(5000) { App.texts(home).containsAll(listOf("My account", "Reading lamp with green shade")) }
        assertTrue(App.texts(home).toString(), App.texts(home).containsAll(listOf("My account", "Reading lamp with green shade")))
        assertEquals(app.getString(R.string.add_an_ad_success), ShadowToast.getTextOfLatestToast())
        // Back leaves My account for the feed.
        home.onBackPressed()
        App.settle(3000) { "My account" !in App.texts(home) }
        val refresher = home.findViewById<SwipeRefreshLayout>(R.id.refresher)
        // The layout calls its listener when the pull's animation ends, which needs drawing.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresher) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        App.settle(10000) { "Reading lamp with green shade" in App.texts(home) }
        assertTrue(App.texts(home).toString(), "Reading lamp with green shade" in App.texts(home))
    }

    @Test
    fun emptyFieldsAnInvalidEmailOrAMissingNameSendNothing() {
        // A bare read of LocalServer.url, kept only for its getter's side effects, before the app
        // first needs the server.
        LocalServer.url
        // signIn reads the current segment's auth server, so the segment is set first.
        app.appComponent.provideAppSettings().setSegment(Segment.DE)
        signIn()
        val add = Robolectric.buildActivity(AddAnAdActivity::class.java).setup().get()
        // An email in the contact summary means the profile has loaded; the dialogs the form
        // opened, such as the category picker, are then dismissed.
        App.settle(3000) { "@" in add.findViewById<TextView>(R.id.contact_info_summary_text).text }
        shownDialogs().forEach { it.dismiss() }

        // With empty required fields nothing starts.
        add.findViewById<View>(R.id.submit).performClick()
        App.settle(200)
        // With empty required fields the submit neither finishes the form nor shows a dialog.
        assertFalse(add.isFinishing)
        assertTrue(shownDialogs().isEmpty())

        // The current location, named by reverse geocoding.
        Geocoding.found = address("Marktplatz 2, 20095 Hamburg", 53.55, 10.0, "Hamburg")
        // Grants the permission and gives GPS a fresh last location, so the button has a point to
        // reverse geocode.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 53.55; longitude = 10.0; time = System.currentTimeMillis() })
        add.findViewById<View>(R.id.use_current_location_button).performClick()
        App.settle(300)
        assertEquals("Marktplatz 2, 20095 Hamburg", add.findViewById<EditText>(R.id.ad_delivery_address_edit_text).text.toString())
        add.findViewById<EditText>(R.id.ad_category).performClick()
        App.settle(200)
        pickCategory(4)
        add.findViewById<EditText>(R.id.ad_title).setText("Armchair for the rules")
        add.findViewById<EditText>(R.id.ad_description).setText("Green velvet")

        // Opened contact details: a malformed email is refused.
        add.findViewById<View>(R.id.contact_info_summary).performClick()
        val email = add.findViewById<EditText>(R.id.ad_user_email)
        assertEquals("anna@example.local", email.text.toString())
        email.setText("anna-at-example")
        add.findViewById<View>(R.id.submit).performClick()
        // Waits up to two seconds in case the submit finishes; it must not, and no error dialog
        // may appear.
        App.settle(2000) { add.isFinishing }
        assertFalse(add.isFinishing)
        assertTrue(shownDialogs().isEmpty())

        // Without a name the submit fails with the error dialog.
        email.setText("anna@example.local")
        add.findViewById<EditText>(R.id.ad_user_name).setText("")
        add.findViewById<View>(R.id.submit).performClick()
        App.settle(3000) { shownDialogs().isNotEmpty() }
        // The error dialog's texts in view order: the title, the message, then the OK button.
        assertEquals(listOf(app.getString(R.string.error), app.getString(R.string.unable_to_submit_ad), "OK"), App.texts(shownDialogs().single().window!!.decorView))
        assertFalse(add.isFinishing)
        // The ad's title must appear nowhere in the server's state.
        assertFalse("Armchair for the rules" in LocalServer.get("/debug/state"))
    }

    @Test
    fun theAddressFollowsTheDraggedMarkerAndBackAsksBeforeDiscarding() {
        app.appComponent.provideAppSettings().setSegment(Segment.DE)
        val add = Robolectric.buildActivity(AddAnAdActivity::class.java).setup().get()
        App.settle(300)
        shownDialogs().forEach { it.dismiss() }
        // An untouched form closes at once.
        add.onBackPressed()
        assertTrue(add.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).resultCode)

        // A new form, because the first one has finished.
        val again = Robolectric.buildActivity(AddAnAdActivity::class.java).setup().get()
        App.settle(300)
        shownDialogs().forEach { it.dismiss() }
        Geocoding.found = address("Marktplatz 2, 20095 Hamburg", 53.55, 10.0, "Hamburg")
        again.findViewById<View>(R.id.ad_delivery_address_edit_text).performClick()
        val first = shadowOf(again).nextStartedActivityForResult
        // Fakes the picker's result with the extras it returns: latitude, longitude and
        // addressLine.
        shadowOf(again).receiveResult(first.intent, Activity.RESULT_OK,
            Intent().putExtra("latitude", 53.55).putExtra("longitude", 10.0).putExtra("addressLine", "Marktplatz 2, 20095 Hamburg"))
        // A picker that starts from the chosen place shows it on the map without the search.
        again.findViewById<View>(R.id.ad_delivery_address_edit_text).performClick()
        // Once a place is chosen, the next picker start carries its coordinates.
        val start = shadowOf(again).nextStartedActivityForResult
        assertEquals(53.55, start.intent.getDoubleExtra("latitude", 0.0), 0.0)
        val picker = Robolectric.buildActivity(AddressPickerActivity::class.java, start.intent).setup().get()
        App.settle(500)
        // A picker started with a place starts no search.
        assertNull(shadowOf(picker).nextStartedActivityForResult)
        val map = views(picker.window.decorView).filterIsInstance<MapView>().single()
        Geocoding.found = address("Jungfernstieg 5, 20354 Hamburg", 53.553, 9.993, "Hamburg")
        // Drags from the map's centre 60 pixels right and down in two moves; by then the geocoder
        // answers with the new address, which the picker must show.
        val x = map.width / 2f
        val y = map.height / 2f
        for ((action, d) in listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_MOVE to 30, MotionEvent.ACTION_MOVE to 60, MotionEvent.ACTION_UP to 60)) {
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + d, y + d, 0))
        }
        App.settle(200)
        assertTrue(App.texts(picker).contains("Jungfernstieg 5, 20354 Hamburg"))
        // A tap on the marker brings the map to it.
        var googleMap: GoogleMap? = null
        (picker.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { googleMap = it }
        // getMapAsync delivers the map later, so settle waits until the callback has stored it.
        App.settle(200) { googleMap != null }
        // Taps at the dragged point, where the marker now sits.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + 60, y + 60, 0))
        picker.findViewById<View>(R.id.accept_button).performClick()
        val result = shadowOf(picker).resultIntent
        // The returned longitude equals the camera target's within 1e-9; dragging right and down
        // lowered the latitude and raised the longitude from the start.
        assertEquals(result.getDoubleExtra("longitude", 0.0), googleMap!!.cameraPosition.target.longitude, 1e-9)
        assertTrue(result.getDoubleExtra("latitude", 0.0) < 53.55 && result.getDoubleExtra("longitude", 0.0) > 10.0)
        shadowOf(again).receiveResult(start.intent, Activity.RESULT_OK, result)
        assertEquals("Jungfernstieg 5, 20354 Hamburg", again.findViewById<EditText>(R.id.ad_delivery_address_edit_text).text.toString())

        // With a place chosen, back asks first; cancelling keeps the form, confirming discards it.
        again.onBackPressed()
        // Exactly one dialog may be on screen, and single fails otherwise.
        val ask = shownDialogs().single() as AlertDialog
        assertEquals(listOf(app.getString(R.string.ad_submission_cancel_alert), app.getString(R.string.cancel), app.getString(R.string.delete_and_close)), App.texts(ask.window!!.decorView))
        // The negative button keeps the form; the positive one below discards it with
        // RESULT_CANCELED.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        App.settle(100)
        assertFalse(again.isFinishing)
        again.onBackPressed()
        (shownDialogs().single() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        App.settle(100)
        assertTrue(again.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).resultCode)
    }
}
