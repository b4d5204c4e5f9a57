/*
 * Sets up the process at start: it fixes the locale to German, prepares ads, Picasso and settings,
 * then builds the Dagger component. The component is stored in the companion object so that
 * component and requireComponent work anywhere once onCreate has assigned it. After that it runs
 * the account migration and makes segment changes refresh remote config and refetch filters. It
 * then starts the push subscription, which retries on activity starts, creates notification
 * channels and applies the theme.
 */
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
import app.segments.Segment
import app.segments.AppSettings
import app.text.UserAgentHolder
import com.yariksoffice.lingver.Lingver
import gratis.zu.verschenken.R
import java.util.Locale
import java.util.concurrent.TimeUnit
import io.reactivex.BackpressureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.subjects.PublishSubject

class MainApplication : Application() {

    /**
     * Reads the companion's lateinit field, so it works only after onCreate has assigned
     * privateComponent.
     */
    val component: AppComponent
        get() = requireComponent

    override fun onCreate() {
        super.onCreate()
        // Lingver initialises with German and sets German as the active locale, which makes German
        // the language in use.
        Lingver
            .init(this, Locale.GERMAN)
            .setLocale(this, Locale.GERMAN)
        AudienceNetworkInitializer.initialize(applicationContext)
        UserAgentHolder.userAgent =
            "android/gratis.zu.verschenken/gerNohmsGmsNoxms/3.629.629"

        AdUtils.configurePicasso(applicationContext)

        val settings = AppSettings(applicationContext)
        SettingsInitializer(applicationContext, settings).initializeOnce()

        val component = DaggerAppComponent.builder()
            .appModule(AppModule(this))
            .servicesModule(ServicesModule(this))
            .build()
        // Must be assigned before registerAdLifecycle and the migrator, because both read the
        // component through the component getter.
        privateComponent = component
        // App shortcuts are refreshed only once the privacy-policy warning has been shown.
        if (component.provideAppSettings().isPrivacyPolicyWarningPresented) {
            AdUtils.updateShortcuts(applicationContext)
        }
        // Replaces RxJava's default global handler, which would pass undeliverable errors to the
        // thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(RxErrorLogger::logError)
        registerAdLifecycle()
        setupNotificationChannels(applicationContext)
        val accountManager = AccountManager.get(this)
        val migrator = IonicMigrator(
            accountManager,
            component.provideAppSettings(),
            component.provideSegmentConfigStore(),
            this,
            this.component.provideFilterRepository(),
            component.provideAccountNameProvider(),
            component.provideAdFilterRepository()
        )
        migrator.migrate()

        // doOnNext refreshes remote config on every emission, the first included. skip(1) keeps
        // the network reset and filter refetch for later emissions only.
        component.provideAppSettings()
            .segmentObservable
            .doOnNext {
                component.provideRemoteConfigRepository().refreshConfig(false)
            }
            .skip(1)
            .subscribe { activeAccount: Segment ->
                component.provideNetworkClient().reset()
                // The fetch result is discarded and its errors are swallowed, so a failed refetch
                // leaves no trace.
                component.provideFilterRepository().fetchFromNetwork(activeAccount).subscribe(
                    { Unit },
                    NoOpErrorHandler::ignoreError
                )
            }
        ThemeController(
            applicationContext,
            component.provideAppSettings()
        ).applyTheme()

        // The app name must stay unchanged
        check(getString(R.string.app_name) == "Gratis zu verschenken")
    }

    /**
     * Each error from the push client, a timeout included, is turned into a wait for the next
     * activity start, which then resubscribes. onBackpressureLatest keeps only the newest pending
     * error, and switchMap drops any earlier wait. DROP discards start signals that arrive with no
     * request. The callback stays registered until the client emits, and the subscription is not
     * kept.
     */
    private fun registerAdLifecycle() {
        val activityTracker = PublishSubject.create<Unit>()
        val activityLifecycleCallback = ActivityTracker(activityTracker)
        this.registerActivityLifecycleCallbacks(activityLifecycleCallback)
        // Subscribing to the "new_ads_android" topic is bounded by a 15-second timeout. The
        // lifecycle callback is unregistered in the block passed to subscribe.
        component.providePushService().createClient(
            "new_ads_android"
        )
            .timeout(15, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen {
                it.onBackpressureLatest().switchMap {
                    activityTracker.toFlowable(BackpressureStrategy.DROP)
                }
            }
            .subscribe {
                unregisterActivityLifecycleCallbacks(
                    activityLifecycleCallback
                )
            }
    }

    /**
     * Emits one Unit for each activity start; every other lifecycle callback does nothing.
     */
    class ActivityTracker(
        private val subject: PublishSubject<Unit>
    ) : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
            subject.onNext(Unit)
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

    /**
     * Logs under the tag "RX", and only for the two matched exception types.
     */
    object RxErrorLogger {

        fun logError(e: Throwable) {
            when (e) {
                is UndeliverableException -> {
                    Log.e("RX", "Undeliverable exception", e)
                }
                is OnErrorNotImplementedException -> {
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
         * Reading this before MainApplication.onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var privateComponent: AppComponent

        val requireComponent: AppComponent
            get() = privateComponent

        private fun setupNotificationChannels(context: Context) {
            // NotificationChannel exists only from API 26, so older devices skip channel setup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(
                   "notification_2",
                    context.getString(R.string.newest_ads_text),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                // IMPORTANCE_NONE together with disabled lights, vibration and badge keeps this
                // channel silent.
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
                // Creating a channel whose id already exists does not duplicate it, so running
                // this on every start is harmless.
                notificationManager.createNotificationChannel(notificationChannel)
                notificationManager.createNotificationChannel(silentNotificationChannel)
            }
        }
    }

    /**
     * Passing this as the error callback keeps subscribe from raising
     * OnErrorNotImplementedException.
     */
    object NoOpErrorHandler {
        // Do nothing on error
        fun ignoreError(e: Throwable) {}
    }
}
