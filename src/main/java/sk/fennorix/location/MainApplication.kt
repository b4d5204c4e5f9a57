package sk.fennorix.location

import adfilter.AppModule
import adfilter.IonicMigrator
import adfilter.ServicesModule
import ads.AudienceNetworkInitializer
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import app.segments.FetchOptions
import app.segments.AppSettings
import app.text.UserAgentHolder
import com.yariksoffice.lingver.Lingver
import gratis.zu.verschenken.R
import java.util.Locale
import java.util.concurrent.TimeUnit
import l9.d_2
import l9.f_2

class MainApplication : Application() {

    val component: AppComponent
        get() = requireComponent

    /**
     * The component must be assigned before registerAdLifecycle() and the migrator run, since both
     * read it.
     */
    override fun onCreate() {
        super.onCreate()
        Lingver
            .init(this, Locale.GERMAN)
            .setLocale(this, Locale.GERMAN)
        AudienceNetworkInitializer.initialize(applicationContext)
        UserAgentHolder.setUserAgent(
            "android/gratis.zu.verschenken/gerNohmsGmsNoxms/3.629.629"
        )
        AdUtils.configurePicasso(applicationContext)

        val settings = AppSettings(applicationContext)
        SettingsInitializer(applicationContext, settings).initializeOnce()

        val component = DaggerAppComponent.builder()
            .appModule(AppModule(this))
            .servicesModule(ServicesModule(this))
            .build()
        // The component getter reads this lateinit field. Any access before this assignment throws
        // UninitializedPropertyAccessException.
        privateComponent = component
        // Shortcuts are updated only once the privacy policy warning has been presented.
        if (component.provideSettingsStore().isPrivacyPolicyWarningPresented) {
            AdUtils.updateShortcuts(applicationContext)
        }
        // RxErrorLogger logs just two exception types and silently drops all others.
        da.a_2.A(RxErrorLogger::logError)
        registerAdLifecycle()
        setupNotificationChannels(applicationContext)
        val accountManager = AccountManager.get(this)
        val migrator = IonicMigrator(
            accountManager,
            component.provideSettingsStore(),
            component.provideSettingsEditor(),
            this,
            this.component.provideSession(),
            component.provideSettingsCache(),
            component.provideJsonParser()
        )
        // The migration runs synchronously on the main thread during application start.
        migrator.migrate()

        component.provideSettingsStore()
            .segmentObservable
            .m {
                component.provideAccountStore().refresh(false)
            }
            .D(1)
            .F { activeAccount: FetchOptions ->
                component.provideNetworkClient().reset()
                component.provideSession().updateActiveAccount(activeAccount).B(
                    { Unit },
                    NoOpErrorHandler::ignoreError
                )
            }
        ThemeController(
            applicationContext,
            component.provideSettingsStore()
        ).applyTheme()

        // The app name must stay unchanged
        check(getString(R.string.app_name) == "Gratis zu verschenken")
    }

    private fun registerAdLifecycle() {
        val activityTracker = ga.c_2.N<Unit>()
        val activityLifecycleCallback = ActivityTracker(activityTracker)
        this.registerActivityLifecycleCallbacks(activityLifecycleCallback)
        // Subscribing to the "new_ads_android" topic is bounded by a 15-second timeout. The
        // lifecycle callback is unregistered in the block passed to A.
        component.providePushService().createClient(
            "new_ads_android"
        )
            .E(15, TimeUnit.SECONDS)
            .s(i9.b_2.c())
            .y {
                it.o().t {
                    activityTracker.L(j9.a_2.DROP)
                }
            }
            .A {
                unregisterActivityLifecycleCallbacks(
                    activityLifecycleCallback
                )
            }
    }

    class ActivityTracker(
        private val subject: ga.c_2<Unit>
    ) : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        /**
         * Only activity starts are reported. Every start pushes Unit into the subject, and the
         * other callbacks do nothing.
         */
        override fun onActivityStarted(activity: Activity) {
            subject.e(Unit)
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityResumed(activity: Activity) {
        }
    }

    object RxErrorLogger {

        fun logError(e: Throwable) {
            when (e) {
                is f_2 -> {
                    Log.e("RX", "Undeliverable exception", e)
                }
                is d_2 -> {
                    Log.e("RX", "OnErrorNotImplementedException exception", e)
                }
                else -> {
                    // other errors are ignored
                }
            }
        }
    }

    companion object {

        /**
         * Reading requireComponent before MainApplication.onCreate assigns this field throws.
         */
        private lateinit var privateComponent: AppComponent

        val requireComponent: AppComponent
            get() = privateComponent

        private fun setupNotificationChannels(context: Context) {
            // Notification channels exist only from API 26, so older devices create none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A channel id identifies the channel and its user settings. Changing the id
                // creates a new channel, and the old settings do not carry over.
                val notificationChannel = NotificationChannel(
                   "notification_2",
                    context.getString(R.string.newest_ads_text),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                // With IMPORTANCE_NONE, notifications posted to this channel are not shown.
                val silentNotificationChannel = NotificationChannel(
                   "foreground_service_channel_muted_2",
                    "Background service indication",
                    NotificationManager.IMPORTANCE_NONE
                )
                silentNotificationChannel.enableLights(false)
                silentNotificationChannel.enableVibration(false)
                silentNotificationChannel.setShowBadge(false)
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Creating a channel whose id already exists does not reset its user settings, so
                // calling this on every start is harmless.
                notificationManager.createNotificationChannel(notificationChannel)
                notificationManager.createNotificationChannel(silentNotificationChannel)
            }
        }
    }

    object NoOpErrorHandler {
        // Do nothing on error
        fun ignoreError(e: Throwable) {}
    }
}
