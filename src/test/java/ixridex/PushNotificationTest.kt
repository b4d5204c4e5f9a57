/*
 * Runs end to end against the LocalServer backend. Opening the app must register the push token
 * with the server. A data message built from a published ad must become a notification with title,
 * text and picture. Tapping that notification must open MainActivity on the ad's detail screen.
 * Registered push users and ads are read from the server's debug state. Reflection on the
 * application then confirms that no ActivityTracker callback is still registered.
 */
package ixridex

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import com.google.firebase.messaging.RemoteMessage
import gratis.zu.verschenken.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import sk.fennorix.dzo.push_cloud_api.MessagingServiceGMS
import sk.fennorix.location.MainActivity
import sk.fennorix.location.MainApplication
import testing.App
import testing.LocalServer

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    @Test
    fun theTokenIsRegisteredTheTopicSubscribedAndADataMessageShowsTheAdWhoseTapOpensItsDetail() {
        val app = RuntimeEnvironment.getApplication()
        val home = App.home()
        val state = JSONObject(LocalServer.get("/debug/state"))
        val users = state.getJSONArray("pushUsers")
        // The assertion message prints the whole user list, so a failure shows what was actually
        // registered.
        assertTrue(users.toString(), (0 until users.length()).map { users.getJSONObject(it) }
            .any { it.getString("token") == "local-push-token" && it.getInt("tokenType") == 2 })

        val ads = state.getJSONArray("ads")
        // first() takes an ad that is published, not archived and has at least one image, so the
        // notification has a picture to load; it throws if none qualifies.
        val ad = (0 until ads.length()).map { ads.getJSONObject(it) }.first {
            it.getBoolean("published") && !it.getBoolean("archived") && it.getJSONArray("images").length() > 0
        }
        val id = ad.getInt("id")
        val image = LocalServer.url + "/images/com_adsmanager/contents/" + ad.getJSONArray("images").getJSONObject(0).getString("path")
        // The payload carries the ad id, a title, a body and the absolute URL of the ad's first
        // image.
        val data = JSONObject().put("id", id).put("title", "New: " + ad.getString("title")).put("body", "Free to collect").put("image", image)
        // The home activity is finished, so the tap has to open a fresh MainActivity from the
        // notification's intent.
        home.finish()
        val service = Robolectric.buildService(MessagingServiceGMS::class.java).create().get()
        // The whole payload travels as one JSON string under the "data" key of the message.
        service.onMessageReceived(RemoteMessage.Builder("push").addData("data", data.toString()).build())

        // The notification is looked up by tag "a-" plus the ad id and by the id itself; an ad
        // with id 12 is found under tag "a-12" and id 12.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("a-$id", id)
        assertEquals("New: " + ad.getString("title"), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Free to collect", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A decoded picture wider than zero shows that the image was fetched from the server and
        // attached.
        assertTrue((notification.extras.get(Notification.EXTRA_PICTURE) as Bitmap).width > 0)

        // Sending the content intent records the activity it starts, and that intent is used to
        // build the new MainActivity.
        notification.contentIntent.send()
        val tapped = shadowOf(app).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, tapped).setup().get()
        // Waits up to 8000 ms until both the detail destination and the ad's description appear,
        // since loading the ad is asynchronous.
        App.settle(8000) { main.navController.currentDestination?.id == R.id.detailFragment && ad.getString("description") in App.texts(main) }
        assertEquals(R.id.detailFragment, main.navController.currentDestination?.id)
        assertTrue(App.texts(main).toString(), ad.getString("description") in App.texts(main))

        // the start's "new_ads_android" topic subscription completed (at the latest on this
        // activity's start, if the test server's start outlasted its 15 s timeout): its activity
        // tracker is unregistered
        val callbacks = ReflectionHelpers.getField<List<Any>>(app, "mActivityLifecycleCallbacks")
        assertTrue(callbacks.toString(), callbacks.none { it is MainApplication.ActivityTracker })
    }
}
