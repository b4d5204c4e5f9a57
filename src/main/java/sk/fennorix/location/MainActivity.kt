/*
 * Hosts the main screen: a navigation drawer whose menu drives a nav graph rooted at the home
 * screen, plus launch-intent handling for shortcuts and push notifications. onCreate requires a
 * chosen segment; otherwise it finishes. It then wires the menu adapter, user profile header and
 * filter stream from the retained UserViewModel. Filter emissions pick the initial list selection
 * and rebuild the drawer. Only after that first pick is the launch intent dispatched to
 * shortcutHandlers. Most menu and intent paths first pop the back stack to the home screen and
 * then navigate or change the adapter's selection.
 */
package sk.fennorix.location

import adfilter.ActivityComponent
import adfilter.RatePromptModule
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.view.GravityCompat
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import gratis.zu.verschenken.R
import intents.IntentHandler
import kotlinx.android.synthetic.main.activity_main.drawer_layout
import app.segments.Segment
import sk.fennorix.location.MainMenuAdapter.MenuItem
import sk.fennorix.location.MenuItemId.*
import app.navigation.FilterSource
import app.navigation.HomescreenDirections
import app.navigation.TosDialog
import app.ratedialog.RatePrompt
import app.ui.ScaleOnTouchListener
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Serves as the menu adapter's listener and as a FilterSource, so fragments read the current list
 * selection from the adapter's selection subject.
 */
class MainActivity : BaseActivity(), MainMenuAdapter.OnMenuItemListener,
        FilterSource {

    /**
     * Comes from viewModels(), so it outlives configuration changes; its adapter, selection and
     * profile state persist across rotation while the activity's views are rebuilt.
     */
    val mainViewModel: UserViewModel by viewModels()

    /**
     * Assigned in onCreate after setContentView; menu, intent and result callbacks all dereference
     * it, so they assume onCreate got past the segment check.
     */
    lateinit var navController: NavController

    /**
     * Stays null after a configuration change, because the prompt is built only on a fresh start.
     */
    private var ratePrompt: RatePrompt? = null

    override fun menuSelections() = mainViewModel.menuAdapter().selectionSubject

    /**
     * Reloads the profile each time the drawer opens so the header name reflects the current
     * account.
     */
    override fun openMenu() {
        drawer_layout.openDrawer(GravityCompat.START)
        mainViewModel.reloadUserInfo()
    }

    /**
     * Leaves a pushed screen by popping back to the home screen first, so list selections apply to
     * the home lists and new destinations open from home.
     */
    override fun onMenuItemSelected(id: MenuItemId) {
        // the drawer stays open only while the add-ad screen is started
        var close = true
        if (navController.currentDestination?.id != R.id.homescreen) {
            navController.popBackStack(R.id.homescreen, false)
        }

        when (id) {
            AddAnAd -> {
                openAddAd()
                close = false
            }
            NewestAds -> {
                mainViewModel.menuAdapter().selectItem(id)
            }
            // The list switches only when a location arrives; on failure the previous selection
            // stays and a toast explains it.
            MenuItemId.NearestAds -> {
                locationService.requestLocation(this@MainActivity, 5000L,
                        {
                            mainViewModel.menuAdapter().selectItem(MenuItemId.NearestAds)
                        }) {
                    Toast.makeText(this@MainActivity, R.string.unable_to_open_nearest_ads,
                            Toast.LENGTH_LONG).show()
                }
            }
            ContactedAds -> {
                mainViewModel.menuAdapter().selectItem(id)
            }
            FavouriteAds -> {
                mainViewModel.menuAdapter().selectItem(id)
            }
            NotificationFilters -> {
                navController.navigate(HomescreenDirections.toNotificationConfiguration())
            }
            MyNotifications -> {
                mainViewModel.menuAdapter().selectItem(id)
            }
            Settings -> {
                navController.navigate(HomescreenDirections.toSettings())
            }
            // Uses the share URL of the segment configuration active at the time of the tap.
            ShareApp -> {
                AdUtils.shareText(this, mainViewModel.segmentConfigurationManager.current.appShareUrl)
            }
            About -> {
                navController.navigate(HomescreenDirections.toAbout())
            }
            Invalid -> {
            }
        }

        // Closes without animation, so the drawer is gone by the time the new screen or list
        // shows.
        if (close) drawer_layout.closeDrawer(Gravity.LEFT, false)
    }

    /**
     * Keeps the stored segment if present; otherwise adopts a detected one, or opens segment
     * selection and finishes this activity, which onCreate then checks through isFinishing.
     */
    private fun ensureSegmentSelected() {
        if (mainViewModel.settings().segment == null) {
            val segment = AdUtils.currentSegment()
            if (segment != null) {
                mainViewModel.settings().setSegment(segment)
            } else {
                AdUtils.openChooseSegment(this@MainActivity, true)
                finish()
            }
        }
    }

    private fun openAddAd() {
        AdUtils.openAddAdActivity(this@MainActivity, ADD_AN_AD_REQUEST)
    }

    /**
     * Reached from the "notification_configuration" shortcut; pops to home first so the screen
     * sits directly on top of the home screen.
     */
    private fun openNotificationConfig() {
        navController.popBackStack(R.id.homescreen, false)
        navController.navigate(HomescreenDirections.toNotificationConfiguration())
    }

    /**
     * Only the add-ad request is handled here; the drawer is closed whatever the result, since the
     * add-ad item left it open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == ADD_AN_AD_REQUEST) {
            drawer_layout.closeDrawer(Gravity.LEFT, false)
            // On success the profile opens with a success message and no enter or exit animation.
            if (resultCode == Activity.RESULT_OK) {
                navController.popBackStack(R.id.homescreen, false)
                navController.navigate(HomescreenDirections.toMyProfile(getString(R.string.add_an_ad_success)),
                        NavOptions.Builder().setEnterAnim(0).setExitAnim(0).build())
            }
        }
    }

    /**
     * Back first closes an open drawer. Otherwise it asks the first child fragment of the primary
     * navigation fragment, and falls back to default handling when that fragment is not a
     * BackPressListener or declines.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(Gravity.LEFT)) {
            drawer_layout.closeDrawer(Gravity.LEFT)
        } else {
            val currentFragment = supportFragmentManager.primaryNavigationFragment
            val fragment = currentFragment?.childFragmentManager?.fragments?.getOrNull(0)

            if (fragment !is BackPressListener || !fragment.handlesBack()) {
                super.onBackPressed()
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection must precede ensureSegmentSelected, which reads settings from the view model.
        application.appComponent.injectUserViewModel(mainViewModel)

        ensureSegmentSelected()

        // ensureSegmentSelected() may already have called finish() when no segment is stored or
        // detected, so return before inflating the layout and subscribing to anything.
        if (isFinishing) {
            return
        }

        setContentView(R.layout.activity_main)

        if (savedInstanceState == null) {
            // Counted only when savedInstanceState is null, so rotations and process restores do
            // not increase the startup count.
            mainViewModel.settings().appStartupCount = mainViewModel.settings().appStartupCount + 1
            // Kept while the activity lives: the rate dialog holds its listener only weakly.
            ratePrompt = ActivityComponent.builder().module(RatePromptModule(this, application.appComponent.provideSegmentConfigStore()))
                    .build().getRatePrompt().also { it.maybeShow() }
        }

        // Captured once: after a configuration change, segment emissions refresh only the flag
        // icon and do not call registerForNotifications again.
        val attachTerms = savedInstanceState == null

        disposables += mainViewModel.settings().segmentObservable.subscribe {
            if (attachTerms)
                registerForNotifications()
            updateCountryFlagIcon()
        }

        navController = findNavController(R.id.nav_host_fragment)
        navController.setGraph(R.navigation.nav_graph)

        mainViewModel.menuAdapter().setListener(WeakReference(this))

        // Each filter emission rebuilds the drawer. The first emission, while the selection is
        // still Invalid, also chooses the default list: MyNotifications if any filter is enabled,
        // NewestAds otherwise.
        disposables += mainViewModel.adFilterModel()
                .observeFilters()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { filters ->
                    val hasNotifications = filters.hasEnabledFilter()
                    if (mainViewModel.menuAdapter().selectionSubject.value == Invalid) {
                        if (hasNotifications) {
                            mainViewModel.menuAdapter().selectItem(MyNotifications)
                        } else {
                            mainViewModel.menuAdapter().selectItem(NewestAds)
                        }

                        // Dispatching here, after a selection is set, lets the launch shortcut or
                        // notification act on an initialised menu; it runs only while the
                        // selection was Invalid, so later emissions do not re-dispatch.
                        dispatchIntent(intent)
                    }

                    buildDrawerMenu(hasNotifications)
                }

        val profileName = findViewById<TextView>(R.id.name)
        // A null profile with a signed-in user leaves the current text unchanged; only a
        // signed-out user sees the login label.
        mainViewModel.userInfo.observe(this) { userProfileResponse ->
            if (userProfileResponse == null && !mainViewModel.isLoggedIn()) {
                profileName.text = getString(R.string.login)
            } else if (userProfileResponse != null) {
                profileName.text = userProfileResponse.name
            }
        }

        // Once for the view model's life (a new store has no retained non-configuration instance);
        // its first emission already reloads the profile of a signed-in user.
        if (lastNonConfigurationInstance == null) mainViewModel.observeLoggedInUser()
        else mainViewModel.reloadUserInfo()

        findViewById<View>(R.id.profile_view).setOnClickListener {
            drawer_layout.closeDrawers()
            openProfile()
        }

        val list = findViewById<RecyclerView>(R.id.menu_item_recyclerView)
        list.adapter = mainViewModel.menuAdapter()
        list.layoutManager = LinearLayoutManager(this@MainActivity, RecyclerView.VERTICAL, false)

        // The country switcher appears only when no segment is detected automatically, so users
        // can change their region by hand.
        if (AdUtils.currentSegment() == null) {
            val countryButton = findViewById<View>(R.id.change_country_button)
            countryButton.setOnTouchListener(ScaleOnTouchListener(scaleFactor = 1.1f))
            countryButton.setOnClickListener {
                navController.popBackStack(R.id.homescreen, false)
                AdUtils.openChooseSegment(this@MainActivity, false)
            }
            countryButton.visibility = View.VISIBLE
        }

        // Runs on every navigation change, including the initial home destination set by setGraph.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            if (destination.id == R.id.homescreen) {
                // Returning home with MyNotifications selected after all filters were disabled
                // would show an empty notification list, so the selection falls back to NewestAds.
                if (mainViewModel.menuAdapter().selectionSubject.value == MyNotifications
                        && mainViewModel.adFilterModel().getCachedFilters()?.hasEnabledFilter() == false
                ) {
                    mainViewModel.menuAdapter().selectItem(NewestAds)
                }

                mainViewModel.adFilterModel().getCachedFilters()?.let {
                    buildDrawerMenu(it.hasEnabledFilter())
                }
            }


            // Asks the interstitial manager to preload on home and on both detail destinations.
            when (destination.id) {
                R.id.DetailMessageFragment, R.id.detailFragment, R.id.homescreen -> {
                    application.appComponent.provideInterstitialAdManager()
                            .requestLoad()
                }
            }
        }
    }

    private fun updateCountryFlagIcon() {
        // A null icon leaves the button's current image in place.
        val flagId = mainViewModel.segmentConfigurationManager.current.circleCountryIcon
        if (flagId != null) {
            findViewById<ImageView>(R.id.change_country_button).setImageResource(flagId)
        }
    }

    @SuppressLint("CheckResult")
    override fun onStart() {
        super.onStart()
        // The terms dialog is shown until its dismissal is recorded in settings. adFlowStarted
        // limits it to one attempt per activity instance, even across repeated onStart calls.
        if (mainViewModel.settings().segment != null
                && !mainViewModel.settings().isPrivacyPolicyWarningPresented) {
            if (!adFlowStarted) {
                adFlowStarted = true
                // The dismiss callback holds the activity only weakly, so an open dialog does not
                // keep a destroyed activity alive; if the activity is gone, the flag is not saved.
                val mainActivity = WeakReference(this)
                TosDialog.showTermsDialog(this,
                        mainViewModel.segmentConfigurationManager.current.privacyPolicyUrl,
                        doOnDismiss = {
                            mainActivity.get()?.let { activity ->
                                activity.mainViewModel.settings().isPrivacyPolicyWarningPresented = true
                                AdUtils.updateShortcuts(activity.applicationContext)
                            }
                        })
            }
        }
    }

    private var pendingDisposable: Disposable? = null
    private val disposables = CompositeDisposable()

    /**
     * Disposing before super.onDestroy stops the segment, filter and ad-fetch subscriptions from
     * touching views of a destroyed activity.
     */
    override fun onDestroy() {
        disposables.dispose()
        pendingDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * The drawer always has nine items. The sixth item is MyNotifications when an enabled filter
     * exists, and NotificationFilters when none is enabled.
     */
    private fun buildDrawerMenu(hasNotifications: Boolean) {
        mainViewModel.menuAdapter().setItems(arrayOf(
                MenuItem(AddAnAd, R.drawable.ic_add, R.string.add_an_ad_text),
                MenuItem(NewestAds, R.drawable.ic_clock, R.string.newest_ads_text),
                MenuItem(MenuItemId.NearestAds, R.drawable.ic_street_view,
                        R.string.nearest_ads_text),
                MenuItem(ContactedAds, R.drawable.ic_comments24,
                        R.string.contacted_ads_text),
                MenuItem(FavouriteAds, R.drawable.ic_heart,
                        R.string.favourite_ads_text),
                if (hasNotifications)
                    MenuItem(MyNotifications, R.drawable.ic_bell_o,
                            R.string.my_notification_ads_text)
                else
                    MenuItem(NotificationFilters, R.drawable.ic_bell,
                            R.string.notifications_text),
                MenuItem(Settings, R.drawable.ic_cog, R.string.settings_text),
                MenuItem(ShareApp, R.drawable.ic_share_32dp_ffffffff,
                        R.string.share_app_text),
                MenuItem(About, R.drawable.ic_info_circle, R.string.about_app_text)
        ))
    }

    /**
     * A shortcut or notification arriving at the running activity is dispatched at once, because
     * the menu is already initialised.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        dispatchIntent(intent)
        registerForNotifications()
    }

    private fun dispatchIntent(intent: Intent) = IntentHandler.dispatch(shortcutHandlers, intent)

    @SuppressLint("CheckResult")
    override fun onResume() {
        super.onResume()

        // The flag is set by openProfile before the account flow; clearing it first means the
        // profile opens once after a successful login, and not on later resumes.
        if (mainViewModel.isGoingToMyProfile) {
            mainViewModel.isGoingToMyProfile = false

            if (mainViewModel.isLoggedIn()) {
                openProfile()
            }
        }
    }

    /**
     * Signed-out users are sent to account creation and the profile opens on return via onResume;
     * signed-in users go straight to the profile from the home screen.
     */
    private fun openProfile() {
        if (!mainViewModel.isLoggedIn()) {
            mainViewModel.isGoingToMyProfile = true
            AdUtils.addAccount(accountManager,
                    this,
                    mainViewModel.loggedInUserProvider.getAccountName(),
                    getString(R.string.login_reason_profile))
        } else {
            navController.popBackStack(R.id.homescreen, false)
            navController.navigate(HomescreenDirections.toMyProfile(null))
        }
    }

    /**
     * Kept per activity instance, so a recreated activity can show the terms dialog again if it
     * was not yet dismissed.
     */
    private var adFlowStarted = false

    /**
     * Looked up on each access rather than stored.
     */
    private val accountManager: AccountManager
        get() = AccountManager.get(this)

    private fun registerForNotifications() {
        application.appComponent.provideAdDisplayController().showIfEligible(this)
    }

    /**
     * Each handler returns true when it claimed the intent; false means the intent is not for it.
     */
    private val shortcutHandlers = arrayOf(
            IntentHandler.of { intent ->
                when (intent.getStringExtra("shortcut_action") ?: return@of false) {
                    "add_an_ad" -> openAddAd()
                    "notification_configuration" -> openNotificationConfig()
                }
                true
            },
            // opens the ad referenced by a push notification
            IntentHandler.of { intent ->
                val segment = mainViewModel.settings().segment ?: return@of false

                // The push flag arrives as a string here, so "true" in any case counts and a
                // missing value counts as false.
                val huaweiPush = intent.getStringExtra("huawei_push")?.toBoolean() ?: false
                val googlePush = intent.getBooleanExtra("google_push_notification", false)
                val messageId = intent.getStringExtra("google.message_id")


                // Example: a message id with data {"id":42} yields 42, and malformed JSON yields
                // null. A push flag with int extra 0 and string extra "17" yields 17. A null
                // result makes the handler return false.
                val adId = when {
                    !messageId.isNullOrEmpty() -> {
                        (intent.getStringExtra("data")
                                ?.let {
                                    try {
                                        JSONObject(it).getInt("id")
                                    } catch (e: JSONException) {
                                        null
                                    }
                                })
                    }
                    googlePush || huaweiPush -> {
                        // An int extra of 0 counts as absent, so the string form of "id" is tried
                        // next.
                        val p = intent.getIntExtra("id", 0).takeIf { it != 0 }
                        if (p == null) {
                            intent.getStringExtra("id")?.toInt()?.takeIf { it != 0 }
                        } else {
                            p
                        }
                    }
                    else -> null
                } ?: return@of false


                // The ad id and current segment are logged before fetching, so the click is
                // recorded even if the fetch fails.
                application.appComponent.analytics().logEvent(Analytics.Event.notification_click,
                        Bundle().apply {
                            putInt("ad_id", adId)
                            putString("ad_zone", mainViewModel.settings().segment!!.toString())
                        })

                fetchAdInBackground(segment, adId)

                true
            }
    )

    /**
     * Refreshes ads from the network and then confirms the ad exists locally before opening it.
     * The refresh times out after 15 seconds and reports its error, and the locally stored lookup
     * replaces it.
     */
    private fun fetchAdInBackground(segment: Segment, adId: Int) {
        // findAd reduced to completion or error. It is used both as the fallback after a network
        // error and as the final existence check.
        val storedAd = mainViewModel.filterRepository().findAd(segment, adId).ignoreElement()
        val subscription = mainViewModel.filterRepository()
                .fetchFromNetwork()
                .timeout(15L, TimeUnit.SECONDS)
                .onErrorResumeNext { error ->
                    AdUtils.reportNetworkError(application.appComponent.analytics(), error)
                    // If the stored lookup also fails here, the network-error toast shows and the
                    // error skips andThen, reaching the subscribe error handler.
                    storedAd
                }
                .doOnError {
                    runOnUiThread {
                        Toast.makeText(this@MainActivity,
                                R.string.network_error_text, Toast.LENGTH_LONG).show()
                    }
                }
                .andThen(storedAd.doOnError {
                    runOnUiThread {
                        Toast.makeText(this@MainActivity,
                                R.string.toast_ad_has_been_deleted, Toast.LENGTH_LONG).show()
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showNewestAds(adId)
                }) {
                    Log.e(TAG, "Unexpected error on fetching ad", it)
                }

        // Added to disposables so onDestroy cancels a fetch still in progress.
        disposables += subscription
    }

    /**
     * Opens the detail screen on top of home with a single-ad id list, titled as the newest ads.
     */
    private fun showNewestAds(adId: Int) {
        drawer_layout.closeDrawer(Gravity.LEFT, false)
        navController.popBackStack(R.id.homescreen, false)

        navController.navigate(HomescreenDirections.toDetailFragment(intArrayOf(adId),
                getString(R.string.newest_ads_text), false, adId))
    }

    /**
     * Implemented by fragments that want first refusal on back presses; onBackPressed consults
     * only the first child of the primary navigation fragment.
     */
    interface BackPressListener {
        fun handlesBack(): Boolean
    }

    companion object {
        const val TAG = "MainActivity"
        /**
         * Request code matched in onActivityResult to recognise the add-ad screen's result.
         */
        private const val ADD_AN_AD_REQUEST = 212
    }
}
