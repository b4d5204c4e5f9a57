package ixridex

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.fennorix.location.MainActivity

@RunWith(RobolectricTestRunner::class)
class NotificationShowerTest {
    @Test
    fun postsTheAdsNotificationWithItsIntent() {
        val app = RuntimeEnvironment.getApplication()
        NotificationShower(app).show(JSONObject("""{"id":42,"title":"Sofa","body":"A free sofa"}"""))

        val manager = app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).getNotification("a-42", 42)
        assertEquals("Sofa", notification.extras.getString(Notification.EXTRA_TITLE))
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Uri.parse("internal://ad/42"), intent.data)
        assertEquals(42, intent.getIntExtra("id", 0))
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
    }
}
