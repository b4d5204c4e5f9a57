/*
 * Receives Firebase Cloud Messaging pushes, takes the JSON in the "data" entry of data-only
 * messages, and passes it to a NotificationShower that lives from onCreate to onDestroy. Messages
 * with a notification part are left alone. New registration tokens are broadcast under the "gms"
 * tag before the superclass handles them.
 */
package sk.fennorix.dzo.push_cloud_api

import analytics.Analytics
import android.os.Build
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import ixridex.BroadcastTokenProvider
import ixridex.NotificationShower
import sk.fennorix.location.AdUtils
import sk.fennorix.location.getAppComponent

class MessagingServiceGMS : FirebaseMessagingService() {

    /**
     * Set in onCreate and cleared in onDestroy, so a message arriving after teardown finds null
     * and is dropped by the ?. call.
     */
    private var dataHandler: NotificationShower? = null

    override fun onCreate() {
        super.onCreate()
        dataHandler = NotificationShower(application)
    }

    override fun onDestroy() {
        dataHandler = null
        super.onDestroy()
    }

    // Dispatch data message
    override fun onMessageReceived(message: RemoteMessage) {
        // Only data messages are handled here
        if (message.notification != null) return
        val data = try {
            // A message without a "data" entry returns here and logs nothing; only malformed JSON
            // reaches the analytics event.
            JSONObject(message.data["data"] ?: return)
        }
        catch (e: org.json.JSONException) {
            application.getAppComponent().analytics()
                .logEvent(Analytics.Event.debug_notification_err_decoding_data,
                    Bundle().apply {
                        putString("data", message.sentTime.toString())
                        putString("exception", e.message)
                    })
            return
        }

        // Below API 23 the parsed payload is never shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any Throwable from trimming is discarded, so the new notification is still shown.
            try {
                // Dismiss oldest notifications
                AdUtils.dismissOldestNotifications(applicationContext, 15)
            }
            catch (e: Throwable) {
            }

            try {
                dataHandler?.show(data)
            }
            catch (e: org.json.JSONException) {
            }
        }

    }

    override fun onNewToken(token: String) {
        BroadcastTokenProvider(applicationContext, "gms")
            .broadcastToken(token)
        super.onNewToken(token)
    }
}
