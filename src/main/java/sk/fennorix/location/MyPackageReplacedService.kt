/*
 * Refreshes filter data from the network after the app package is replaced, then stops itself. On
 * Android O and later, onCreate posts a notification and enters the foreground to satisfy
 * startForegroundService in the receiver. onStartCommand either runs the fetch or stops
 * immediately for any other action.
 */
package sk.fennorix.location

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import gratis.zu.verschenken.R
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

private const val TAG = "RCVR"

class MyPackageReplacedService : Service() {

    private var subscription: Disposable? = null


    override fun onCreate() {
        super.onCreate()
        Log.v(TAG, "Creating service")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification = Notification.Builder(applicationContext, "foreground_service_channel_muted_2")
                .setSmallIcon(R.drawable.ic_clock)
                .setContentText("Updating...")
                .build()
            startForeground(555, notification)
        }
    }

    override fun onDestroy() {
        subscription?.dispose()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun stopSelfSafely(){
        this.stopForeground(true)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.v(TAG, "starting command")
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            // Disposing the earlier fetch keeps only one running if the broadcast arrives again.
            subscription?.dispose()
            // A 10-second timeout and swallowed errors mean completion, and with it stopping,
            // happens even when the fetch fails.
            subscription = MainApplication.requireComponent.provideFilterRepository().fetchFromNetwork().timeout(10, TimeUnit.SECONDS).onErrorComplete().subscribe {
                stopSelfSafely()
            }
        } else {
            // cancel service
            stopSelfSafely()
        }

        // The system will not restart the service after it is killed.
        return START_NOT_STICKY
    }
}
