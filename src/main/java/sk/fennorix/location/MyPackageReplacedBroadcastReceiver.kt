/*
 * Forwards each received broadcast to MyPackageReplacedService, copying the action so the service
 * can decide whether to work or stop.
 */
package sk.fennorix.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

private const val TAG = "RCVR"

class MyPackageReplacedBroadcastReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.v(TAG, "received ${intent.action}")

        val serviceIntent = Intent(context, MyPackageReplacedService::class.java)
        serviceIntent.action = intent.action

        // Android O and later require startForegroundService here, and the service must then call
        // startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }
}
