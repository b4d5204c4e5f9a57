/*
 * Posts or replaces a rich notification built from a JSON payload holding an id, title, body and
 * an optional image. show looks for an active notification tagged with the id, loads the image
 * bitmap if one is given, builds the notification with a picture or text style, and posts it.
 * Tapping opens MainActivity carrying the ad id, and an extra action opens the same activity with
 * a shortcut_action extra.
 */
package ixridex

import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import com.squareup.picasso.Picasso
import gratis.zu.verschenken.R
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import sk.fennorix.location.MainActivity

class NotificationShower(private val application: Application) {
    private val notificationManager: NotificationManager =
        application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun configurePendingIntent(): PendingIntent {
        val intent = Intent(application.applicationContext, MainActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.putExtra("shortcut_action", "notification_configuration")
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing pending intent;
        // FLAG_IMMUTABLE stops senders from altering it.
        return PendingIntent.getActivity(
            application,
            301,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun loadBitmap(uri: Uri): Bitmap? {
        // The load runs on the io scheduler while the caller blocks for at most 7 seconds; a
        // timeout or any error yields null, and the notification is then shown without an image.
        val obs = Maybe.create<Bitmap> { k -> loadBitmapInto(uri, k) }.subscribeOn(Schedulers.io())
        return try {
            val maybe = obs.timeout(7, TimeUnit.SECONDS)
            maybe.blockingGet()
        } catch (ignored: Exception) {
            null
        }
    }

    /**
     * Picasso's get loads synchronously; an IOException completes empty, which gives null
     * downstream, and onComplete after onSuccess has no effect.
     */
    private fun loadBitmapInto(uri: Uri, emitter: MaybeEmitter<Bitmap>) {
        try {
            val bitmap = Picasso.get().load(uri).get()
            emitter.onSuccess(bitmap)
            emitter.onComplete()
        } catch (e: IOException) {
            emitter.onComplete()
        }
    }

    private fun buildNotification(
        id: Int,
        title: String,
        body: String,
        bitmap: Bitmap?
    ): NotificationCompat.Builder {
        // The big-text style is replaced by a big-picture style when a bitmap loaded;
        // bigLargeIcon(null) hides the large icon in the expanded view.
        var style: NotificationCompat.Style = NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(body)
            .setSummaryText(body)
        if (bitmap != null) {
            style = NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null).setSummaryText(body)
                .setBigContentTitle(title)
        }
        val action = NotificationCompat.Action(
            0, application.getString(R.string.configure),
            configurePendingIntent()
        )
        // notification_2 is the channel the notification is posted to; priority 0 is the default
        // priority and badge type 1 is the small-icon badge.
        return NotificationCompat.Builder(
            application,
            "notification_2"
        ).setAutoCancel(true)
            .setSmallIcon(R.drawable.notif_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setLargeIcon(bitmap)
            .setStyle(style)
            .setOnlyAlertOnce(true)
            .setColor(accentColor)
            .setPriority(0)
            .setBadgeIconType(1)
            .setContentIntent(contentPendingIntent(id))
            .addAction(action)
    }

    private fun contentPendingIntent(id: Int): PendingIntent {
        val intent = Intent(application.applicationContext, MainActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        // The data URI carries the id, so content intents for different ads are separate pending
        // intents rather than one updated in place.
        intent.data = Uri.parse("internal://ad/$id")
        intent.putExtra("id", id)
        intent.putExtra("google_push_notification", true)
        return PendingIntent.getActivity(
            application,
            300, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun show(data: JSONObject) {
        // id, title and body are required, and getInt and getString throw JSONException if they
        // are missing; optString gives an empty string for a missing image, which is turned into
        // null below.
        val id = data.getInt("id")
        val title = data.getString("title")
        val body = data.getString("body")
        var image: String? = data.optString("image")
        var bitmap: Bitmap? = null
        // A failure reading active notifications is treated as none, so a new one is posted.
        val notifications = try {
            notificationManager.activeNotifications
        } catch (e: Throwable) {
            null
        }
        var notification: StatusBarNotification? = null
        if (notifications != null) {
            // The scan stops at the first active notification with a matching tag.
            for (i in notifications.indices) {
                val n = notifications[i]
                if (n.tag == "a-$id") {
                    notification = n
                    break
                }
            }
        }
        // A notification already shown is replaced, keeping its tag and id; otherwise a new one is
        // posted under the tag "a-<id>".
        run {
            if (image == "") {
                image = null
            }
            if (image != null) {
                val uri = Uri.parse(image)
                bitmap = loadBitmap(uri)
            }
            // Reusing an existing notification's tag and id makes notify replace it: id 42 with
            // nothing active posts under tag a-42 and id 42.
            val builder = buildNotification(id, title, body, bitmap)
            val notificationInstance = builder.build()
            (notificationManager.notify(notification?.tag ?: "a-$id", notification?.id ?: id, notificationInstance))
        }
    }

    companion object {
        private  val accentColor = Color.argb(0, 148, 194, 7)
    }
}
