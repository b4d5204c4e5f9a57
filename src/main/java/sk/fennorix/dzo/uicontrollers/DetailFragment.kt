/*
 * Shows a swipeable pager of ad details, one page per id passed in the navigation arguments, and
 * keeps the view model's currentId in step with the selected page. Most user actions are wrapped
 * in serialRunner.enqueue and then in runIfAdActive, which asks observeItemActive whether the
 * current ad is still published; contact actions also pass through showContactWarningThen. The
 * pager adapter loads each page through the view model's getAdData and reports failures back, so
 * onPageSelected can skip those positions. currentAd is set only when the selected page's data
 * arrives, so share, report, message and menu actions return early until then.
 */
package sk.fennorix.dzo.uicontrollers

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import gratis.zu.verschenken.BuildConfig
import gratis.zu.verschenken.R
import sk.fennorix.location.AdUtils
import sk.fennorix.location.BaseActivity
import sk.fennorix.location.MainActivity
import sk.fennorix.location.MapViewActivity
import sk.fennorix.location.addDisposable
import sk.fennorix.location.appComponent
import geo.GeoPoint
import location.LocationService
import ads.AdManager
import analytics.Analytics
import app.segments.Segment
import feed.RelativeTimeFormatter
import ad.store.AdRecord
import ad.submit.AdsViewModel
import tasks.SerialRunner
import app.navigation.AdDetailViewHolder
import app.navigation.DetailFragmentArgs
import app.navigation.DetailFragmentDirections
import app.navigation.FilterSource
import java.lang.ref.WeakReference

/**
 * Open so subclasses can change where openUserAds goes through buildUserAdsDirections; as a
 * MainActivity.BackPressListener it answers through handlesBack.
 */
open class DetailFragment : Fragment(R.layout.fragment_detail), MainActivity.BackPressListener {
    /**
     * Created in onCreate, so it must not be read before then; the detail host's dateFormatter
     * hands it to every page.
     */
    lateinit var timeElapsedService: RelativeTimeFormatter
    private var interactionListener: FilterSource? = null
    private var currentAd: AdRecord? = null
    /**
     * Null means the current ad's published state is unknown. It is reset to null on every page
     * selection, so the first gated action on a new page always asks the server.
     */
    private var isCurrentItemActive: Boolean? = null
    /**
     * Holds the latest active-state check; runIfAdActive disposes the previous one before starting
     * another, and onDestroy disposes it.
     */
    private var subscription: Disposable? = null
    /**
     * Positions whose page data failed to load, filled through markPositionFailed from the
     * adapter's onLoadFailed; as a set, a page that fails twice is stored once.
     */
    private var failedPositions = LinkedHashSet<Int>()
    private val serialRunner = SerialRunner()

    /**
     * The factory uses this fragment as the saved-state owner, so currentId outlives recreation
     * and onCreate reads the "id" argument only while currentId is still null.
     */
    private val adViewModel: AdsViewModel by viewModels {
        SavedStateViewModelFactory(
            requireActivity().application,
            this@DetailFragment
        )
    }

    /**
     * which is an index into the items built in showPhoneActionDialog: with telephony 0 calls, 1
     * opens SMS and 2 copies; without telephony the list holds only the copy item, so which is
     * ignored. The ad is marked as contacted by phone before any choice runs.
     */
    private fun handlePhoneAction(
        hasTelephony: Boolean,
        phone: String,
        dialog: DialogInterface,
        which: Int
    ) {
        adViewModel.markCurrentContactedByPhone()
        if (hasTelephony) {
            when (which) {
                0 -> AdUtils.dialPhone(context!!, phone)
                1 -> AdUtils.openSms(context!!, phone)
                2 -> {
                    AdUtils.copyToClipboard(context!!, phone)
                    Toast.makeText(
                        context!!,
                        getString(R.string.toast_copied_to_clipboard, phone),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else {
            AdUtils.copyToClipboard(context!!, phone)
            Toast.makeText(
                context!!,
                getString(R.string.toast_copied_to_clipboard, phone),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun showPhoneActionDialog(phone: String) {
        // Computed once and passed to the click handler, so the index mapping in handlePhoneAction
        // matches the list actually shown.
        val hasTelephony = AdUtils.hasTelephony(context!!)
        val items: Array<String>
        items = if (hasTelephony) {
            arrayOf(
                getString(R.string.dialog_action_call),
                getString(R.string.dialog_action_sms),
                getString(R.string.dialog_action_copy_phonenumber_to_clipboard)
            )
        } else {
            arrayOf(getString(R.string.dialog_action_copy_phonenumber_to_clipboard))
        }

        AlertDialog.Builder(context!!)
            .setTitle(getString(R.string.dialog_phone_title, phone))
            .setItems(items) { dialog, which ->
                handlePhoneAction(hasTelephony, phone, dialog, which)
            }
            .show()
    }

    /**
     * With the warning setting off, cb runs at once. Otherwise cb runs from the dismiss listener,
     * which fires when the single button closes the dialog; back presses and outside touches are
     * disabled, so the user has to acknowledge first.
     */
    private fun showContactWarningThen(cb: () -> Unit) {
        val needed = adViewModel.settings.isContactWarningEnabled
        if (!needed) {
            cb()
            return
        }

        // Two strings joined by a newline into one dialog message.
        val message = getString(R.string.contact_warning_detail_text) +
                "\n" + getString(R.string.contact_warning_detail_hint_text)

        val dialog = AlertDialog.Builder(context!!)
            .setTitle(R.string.warning)
            .setMessage(message)
            .setNeutralButton(R.string.i_understand, null)
            .setOnDismissListener { di ->
                onWarningAcknowledged(cb, di)
            }
            .create()

        dialog.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()
        }
    }

    /**
     * The dialog interface is not used; acknowledging simply runs the pending action.
     */
    private fun onWarningAcknowledged(
        cb: () -> Unit,
        di: DialogInterface
    ) {
        cb()
    }

    /**
     * Looked up on each read, so it is null once the fragment's view is gone; the cast throws if
     * the view with R.id.pager is not a ViewPager2.
     */
    private val pager: ViewPager2?
        get() {
            val view = view
            return if (view != null) view.findViewById<View>(R.id.pager) as ViewPager2 else null
        }


    /**
     * Gated by runIfAdActive, so the map opens only for an ad still reported as active. The
     * coordinates and address travel as extras under "latitude", "longitude" and "address", and
     * the screen enters with a slide-from-bottom animation.
     */
    private fun openMap(lat: Double, lon: Double, address: String) {
        serialRunner.enqueue {
            runIfAdActive {
                val intent = Intent(context!!, MapViewActivity::class.java).apply {
                    putExtra("latitude", lat)
                    putExtra("longitude", lon)
                    putExtra("address", address)
                }

                val options = ActivityOptions.makeCustomAnimation(
                    context!!,
                    R.anim.slide_from_bottom_with_scale_up,
                    R.anim.nav_default_exit_anim
                )

                startActivity(intent, options.toBundle())
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * The host context must implement FilterSource; any other host throws at attach time.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FilterSource) {
            interactionListener = context
        } else {
            throw RuntimeException(
                context.toString() + " must implement OnFragmentInteractionListener"
            )
        }
    }

    /**
     * Casts the activity to BaseActivity, so this throws under any other host. Called from the
     * back button and from handlesBack.
     */
    private fun requestInterstitial() {
        (activity!! as BaseActivity).component.provideInterstitialAdManager().requestLoad()
    }

    /**
     * The view model is injected before anything reads it. args.showingDistanceFromCurrentPosition
     * is stored in isRefreshing, which the detail host exposes as preferStreetView. Because
     * currentId is restored with saved state, the argument id and the show_detail log are used
     * only on the first creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = activity!!.application
        application.appComponent
            .injectAdsViewModel(adViewModel)
        val args: DetailFragmentArgs = DetailFragmentArgs.fromBundle(
            arguments!!
        )
        adViewModel.adIds = args.data
        activity!!.title = args.title
        timeElapsedService = RelativeTimeFormatter(context!!)
        adViewModel.isRefreshing = args.showingDistanceFromCurrentPosition
        if (adViewModel.currentId == null) {
            val argId = arguments!!.getInt("id")
            adViewModel.currentId = argId
            logShowDetail(argId)
        }
    }


    // Runs cb only while the current ad is still active, otherwise shows an alert.
    private fun runIfAdActive(cb: () -> Unit) {
        // Held weakly so a late answer does not keep a destroyed context alive; if the context is
        // gone, the alert is silently skipped.
        val contextRef = WeakReference(context!!)
        val showAlert: (Int) -> Unit = { messageRes ->
            contextRef.get()?.let { alertContext ->
                AlertDialog.Builder(alertContext)
                    .setMessage(messageRes)
                    .setNeutralButton(android.R.string.ok) { dialog, _ -> dialog.cancel() }
                    .show()
            }
        }
        // Disposing first means that when actions overlap, only the latest one's callback or alert
        // can run.
        subscription?.dispose()
        // The check runs on the io scheduler and the result is delivered on the main thread, where
        // cb and the dialogs must run. An error from the check shows the no-network alert instead
        // of running cb.
        subscription = observeItemActive()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { isActive: Boolean ->
                    if (isActive) {
                        cb()
                    } else {
                        showAlert(R.string.detail_alert_ad_is_active_not_active)
                    }
                },
                { showAlert(R.string.detail_alert_ad_is_active_no_network) }
            )
    }

    /**
     * Only the active-state check is disposed here; page loads were added to the view model's
     * disposables and follow its lifetime.
     */
    override fun onDestroy() {
        subscription?.dispose()
        super.onDestroy()
    }

    /**
     * Clearing currentAd makes share, report and menu actions return early once the view is torn
     * down.
     */
    override fun onDestroyView() {
        pager?.setAdapter(null)
        currentAd = null
        val adapter = pager?.adapter
        (adapter as? AdPagerAdapter)?.setDetailHost(null)
        (adapter as? AdPagerAdapter)?.setListener(null)
        super.onDestroyView()
    }

    /**
     * Wires the three action buttons, the back button and the context menu, then builds the pager.
     * The phone button starts hidden and is shown only after the selected page's data turns out to
     * have a phone number.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val phoneButton = view.findViewById<FloatingActionButton>(R.id.fab_phone)
        phoneButton.setOnClickListener { showPhoneOptions() }
        view.findViewById<FloatingActionButton>(R.id.fab_share)
            .setOnClickListener { showShareOptions() }
        view.findViewById<FloatingActionButton>(R.id.fab_mail)
            .setOnClickListener { sendMessage() }

        // The back button requests an interstitial before navigating up, the same as the system
        // back path in handlesBack.
        view.findViewById<View>(R.id.back_button).setOnClickListener {
            requestInterstitial()
            findNavController().navigateUp()
        }
        view.findViewById<View>(R.id.context_menu_button)
            .setOnClickListener { button: View -> onContextMenuClick(this@DetailFragment, button) }
        // The view was just inflated from R.layout.fragment_detail, so it is expected to contain
        // the pager.
        val finalPager = pager!!
        phoneButton.hide()

        finalPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(newPosition: Int) {
                val currentPager = pager ?: return
                // Positions in failedPositions are pages whose data failed to load. The pager
                // moves forward to the next page, or back only when this is the last one. With
                // itemCount 5 and a failed position 4 it moves to 3; a single failed page is left
                // as is.
                if (failedPositions.contains(newPosition)) {
                    // skip pages whose data failed to load
                    val max = currentPager.adapter!!.itemCount
                    if (newPosition + 1 < max) {
                        currentPager.setCurrentItem(newPosition + 1)
                        return
                    } else if (newPosition - 1 >= 0) {
                        currentPager.setCurrentItem(newPosition - 1)
                        return
                    }
                }
                // The cached active flag belonged to the previous page, so it is cleared before
                // the new id becomes current.
                isCurrentItemActive = null
                val currentId = adViewModel.currentId
                // Positions map straight onto adIds because the adapter is built from the same
                // array.
                val newId: Int = adViewModel.adIds!![newPosition]

                adViewModel.currentId = newId
                // Logs only when the id changes. If onCreate already logged id 12 and page 12 is
                // then selected, currentId is 12, so nothing is logged twice.
                if (currentId == null || newId != currentId) {
                    logShowDetail(newId)
                }

                // Tied to the view model's disposables rather than the view. Its result also
                // becomes currentAd, which the share, report and context menu actions read.
                addDisposable(
                    adViewModel.disposables,
                    adViewModel
                        .getAdData(adViewModel.currentId!!)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { itemWithPosition: Pair<AdRecord, Int> ->
                                val hasPhoneNumber =
                                    !itemWithPosition.first.phone.isNullOrEmpty()

                                // The button follows the phone field of whichever page was
                                // selected last.
                                if (!hasPhoneNumber) {
                                    phoneButton.hide()
                                } else {
                                    phoneButton.show()
                                }

                                // The record's segment string must name a Segment constant,
                                // because valueOf throws on any other value.
                                adViewModel.markSeen(
                                    itemWithPosition.first.id,
                                    Segment.valueOf(itemWithPosition.first.segment)
                                )
                                currentAd = itemWithPosition.first
                            },
                            { throwable: Throwable -> }
                        )
                )
            }
        })

        // Built from the same ids as adViewModel.adIds, so its positions match those used in
        // onPageSelected.
        val adapter = AdPagerAdapter(adViewModel.adIds!!)
        // Load failures are recorded for onPageSelected to skip, and every page load is delegated
        // to the view model.
        adapter.setListener(object : AdPagerAdapter.Callbacks {
            override fun onLoadFailed(position: Int) {
                markPositionFailed(position)
            }

            override fun loadAd(
                id: Int
            ): Single<Pair<AdRecord, Int>> {
                return adViewModel.getAdData(id)
            }
        })

        // Each member reads the view model or the pager when it is accessed, so pages see current
        // values and not a snapshot taken here.
        adapter.setDetailHost(object : AdDetailViewHolder.AdDetailHost {
            override fun resolveImageUrl(imageUrl: String): String {
                return adViewModel.joomlaApi.getImageUrl(imageUrl)
            }

            override val innerBannerFactory: AdManager.BannerAd get() {
                return adViewModel.adsManager.mediumRectangleSecondary
            }

            override val bannerFactory: AdManager.BannerAd get() {
                return adViewModel.adsManager.mediumRectangleBanner
            }

            // Passes on the ads manager's initialized state for the page's banners.
            override val bannerSource get() = adViewModel.adsManager.adsInitialized

            // Reflects the showingDistanceFromCurrentPosition argument stored in isRefreshing by
            // onCreate.
            override val preferStreetView: Boolean get() {
                return adViewModel.isRefreshing
            }

            override fun setFavourite(isFavourite: Boolean) {
                adViewModel.setCurrentFavourite(isFavourite)
            }

            override fun openUser(
                id: Int,
                userName: String
            ) {
                openUserAds(id, userName)
            }

            override fun navigateTo(ad: AdRecord) {
                navigateToAd(ad)
            }

            override fun openMap(
                lat: Double,
                lon: Double,
                address: String
            ) {
                this@DetailFragment.openMap(lat, lon, address)
            }

            // 0.0 when the view is gone or the pager has not been measured yet.
            override val screenWidth: Double get() {
                return pager?.measuredWidth?.toDouble() ?: 0.0
            }

            override val distanceCalculator: LocationService get() {
                return adViewModel.locationService
            }

            override val dateFormatter: RelativeTimeFormatter get() {
                return timeElapsedService
            }
        })

        // The adapter is set first so the pager has items before it jumps, without animation, to
        // the position of currentId.
        finalPager.adapter = adapter
        finalPager.setCurrentItem(adViewModel.adIds!!.indexOf(adViewModel.currentId!!), false)
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Sends show_detail with the ad id and the segment's string form; settings.segment must be
     * non-null or this throws.
     */
    fun logShowDetail(newId: Int) {
        val analytics = activity!!.application
            .appComponent
            .analytics()
        analytics.logEvent(
            Analytics.Event.show_detail, Bundle().apply {
                putInt("ad_id", newId)
                putString("ad_zone", adViewModel.settings.segment!!.toString())
            }
        )
    }


    /**
     * One page per id in data. onCreateViewHolder needs detailHost to be set beforehand, and
     * binding needs the listener to supply the load; attach, detach and recycle events are
     * forwarded to the holder.
     */
    private class AdPagerAdapter(private val data: IntArray) :
        RecyclerView.Adapter<AdDetailViewHolder>() {
        private var listener: Callbacks? = null
        private var detailHost: AdDetailViewHolder.AdDetailHost? = null


        fun setListener(listener: Callbacks?) {
            this.listener = listener
        }

        fun setDetailHost(detailHost: AdDetailViewHolder.AdDetailHost?) {
            this.detailHost = detailHost
        }


        interface Callbacks {
            fun onLoadFailed(position: Int)
            fun loadAd(
                id: Int
            ): Single<Pair<AdRecord, Int>>
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdDetailViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_detail_single, parent, false)

            // Set in onViewCreated before the adapter is attached, which is what keeps this
            // non-null assertion from failing.
            val adHost = detailHost!!
            return AdDetailViewHolder(view, adHost)
        }


        override fun onBindViewHolder(holder: AdDetailViewHolder, position: Int) {
            // Without a listener the holder is left unloaded.
            val callbacks = listener ?: return
            holder.load(
                callbacks.loadAd(data[position])
                    .subscribeOn(Schedulers.io())
                    .doOnError { listener?.onLoadFailed(position) }
            )
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onViewAttachedToWindow(
            holder: AdDetailViewHolder
        ) {
            holder.onAttached()
        }

        /**
         * Lets the holder release the page's work before it is reused for another position.
         */
        override fun onViewRecycled(holder: AdDetailViewHolder) {
            holder.unbind()
        }

        override fun onViewDetachedFromWindow(holder: AdDetailViewHolder) {
            holder.onDetached()
        }
    }


    /**
     * Asks about the current id. The answer is cached only if the same ad is still current
     * when it arrives. Otherwise it is used for this one call and the next call asks the server
     * again.
     */
    private fun observeItemActive(): Single<Boolean> {
        return if (isCurrentItemActive == null) {
            // The id is captured when the call is made, and the answer is checked against it when
            // it arrives.
            val adId: Int = adViewModel.currentId!!
            val wr = WeakReference(this)
            adViewModel.joomlaApi
                .isAdPublished(adId)
                .doOnSuccess { active: Boolean ->
                    if (wr.get()?.currentAd?.id == adId) {
                        wr.get()?.isCurrentItemActive = active
                    }
                }
        } else {
            // A cached answer is returned without a network call until the next page selection
            // clears it.
            Single.just(isCurrentItemActive!!)
        }
    }


    /**
     * Reloads the current ad rather than reading currentAd, and opens the phone dialog only when a
     * non-empty number is present; load errors are dropped.
     */
    private fun fetchContactInfo() {
        addDisposable(
            adViewModel.disposables,
            adViewModel
                .getAdData(adViewModel.currentId!!)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { item: Pair<AdRecord, Int> ->
                        val phoneNumber = item.first.phone
                        if (phoneNumber.isNullOrEmpty()) {
                            return@subscribe
                        }
                        showPhoneActionDialog(phoneNumber)
                    },
                    { throwable: Throwable -> }
                )
        )
    }

    /**
     * Needs currentAd to be loaded. The non-null assertions throw if the record lacks a title,
     * description, city, coordinates or user name; the thumbnail is the first image's, or null
     * when there are no images.
     */
    private fun openMessageForm() {
        val item = currentAd ?: return
        findNavController().navigate(
            DetailFragmentDirections.toDetailMessageFragment(
                item.id,
                item.title!!,
                item.description!!,
                item.city!!,
                item.locationLatitude!!.toFloat(),
                item.locationLongitude!!.toFloat(),
                item.datePub * 1000,
                if (item.images.isEmpty()) null else item.images[0].thumbnailUrl,
                item.userName!!
            )
        )
    }

    /**
     * Gated by runIfAdActive; does nothing when either coordinate is missing or the fragment is no
     * longer attached to an activity.
     */
    fun navigateToAd(item: AdRecord) {
        serialRunner.enqueue {
            runIfAdActive {
                val hasLocation = item.locationLatitude != null && item.locationLongitude != null
                val currentActivity = activity
                if (hasLocation && currentActivity != null) {
                    AdUtils.NavigationIntents.navigateTo(
                        currentActivity,
                        GeoPoint(item.locationLatitude!!, item.locationLongitude!!)
                    )
                }
            }
        }
    }

    /**
     * Each item dismisses the popup before it acts. The navigate row and its separator are hidden
     * when no navigation app is found, and the phone row is hidden when currentAd is null or has
     * an empty phone.
     */
    private fun onContextMenuClick(fragment: DetailFragment, contextMenuButtonView: View) {
        AdUtils.showContextMenu(fragment.view!!,
            contextMenuButtonView, R.layout.fragment_detail_context_menu) { popupView, popupWindow ->
            val navigateButton = popupView.findViewById<View>(R.id.navigate)
            if (!AdUtils.NavigationIntents.hasNavigationApp(popupView.context)) {
                navigateButton.visibility = View.GONE
                popupView.findViewById<View>(R.id.navigate_separator)
                    .apply { visibility = View.GONE }
            }


            navigateButton.setOnClickListener {
                popupWindow.dismiss()
                val item = fragment.currentAd ?: return@setOnClickListener
                fragment.navigateToAd(item)
            }
            popupView.findViewById<View>(R.id.show_on_map)
                .setOnClickListener {
                    popupWindow.dismiss()
                    val item = fragment.currentAd ?: return@setOnClickListener
                    // Show on map asserts that the coordinates and address are present on the
                    // loaded record.
                    fragment.openMap(
                        item.locationLatitude!!,
                        item.locationLongitude!!,
                        item.locationAddress!!
                    )
                }
            popupView.findViewById<View>(R.id.share).setOnClickListener {
                popupWindow.dismiss()
                fragment.showShareOptions()
            }

            val usePhoneAction = popupView.findViewById<View>(R.id.use_phone)
            usePhoneAction.setOnClickListener {
                popupWindow.dismiss()
                fragment.showPhoneOptions()
            }
            val phoneNumber: CharSequence? = fragment.currentAd?.phone
            if (phoneNumber == null || phoneNumber.isEmpty()) {
                usePhoneAction.visibility = View.GONE
                popupView.findViewById<View>(R.id.use_phone_separator)
                    .apply { visibility = View.GONE }
            }
            val messagingAction = popupView.findViewById<View>(R.id.send_message)
            messagingAction.setOnClickListener {
                popupWindow.dismiss()
                fragment.sendMessage()
            }
            popupView.findViewById<View>(R.id.action_report)
                .setOnClickListener {
                    popupWindow.dismiss()
                    fragment.showReportOptions()
                }

            popupView.findViewById<View>(R.id.action_report_user)
                .setOnClickListener {
                    popupWindow.dismiss()
                    fragment.showReportUserOptions()
                }
        }
    }

    /**
     * The active check comes first, then the contact warning, and only then the ad is reloaded for
     * its number.
     */
    private fun showPhoneOptions() {
        serialRunner.enqueue {
            runIfAdActive {
                showContactWarningThen { fetchContactInfo() }
            }
        }
    }

    /**
     * Follows the same order as showPhoneOptions, ending in the message form for currentAd.
     */
    private fun sendMessage() {
        serialRunner.enqueue {
            runIfAdActive {
                showContactWarningThen { openMessageForm() }
            }
        }
    }

    /**
     * Gated by runIfAdActive. Nothing is shared when the fragment is detached, no ad is loaded, or
     * the ad has no link. The text puts the title, the formatted link, the app-name line and the
     * segment's share suffix on separate lines.
     */
    private fun showShareOptions() {
        serialRunner.enqueue {
            runIfAdActive {
                val activity: Activity = this.activity ?: return@runIfAdActive
                activity.runOnUiThread {
                    val adRecord = currentAd ?: return@runOnUiThread
                    val currentActivity: Activity? = getActivity()
                    if (currentActivity == null) {
                        return@runOnUiThread
                    }
                    val link = adRecord.link

                    if (link == null) {
                        return@runOnUiThread
                    }


                    // Both values come from the segment configuration that is current when the
                    // share runs.
                    val shareSuffix = adViewModel.segmentConfigurationManager.current.appShareContentUrl
                    val siteUrl = adViewModel.segmentConfigurationManager.current.urlWeb
                    val message = AdUtils.shareFormat(
                        link,
                        siteUrl
                    )
                    val appName = getString(R.string.shared_from_app, BuildConfig.APP_NAME)
                    val share = adRecord.title + "\n" +
                            message + "\n" +
                            "\uD83D\uDCF2" + appName + "\n" +
                            shareSuffix
                    AdUtils.shareText(getActivity()!!, share)
                }
            }
        }
    }

    /**
     * Called from the adapter listener; only this method adds entries to failedPositions.
     */
    fun markPositionFailed(position: Int) {
        failedPositions.add(position)
    }


    /**
     * Not gated by the active check. currentAd is read when the report button is pressed; if no
     * mail app handles ACTION_SENDTO, the segment's fallback contact URL is opened instead.
     */
    private fun showReportOptions() {
        serialRunner.enqueue {
            AlertDialog.Builder(context!!)
                .setMessage(R.string.report_ad_dialog_question)
                .setPositiveButton(R.string.option_report) { _, _ ->
                    val siteInfo = adViewModel.segmentConfigurationManager.current
                    val adRecord = currentAd ?: return@setPositiveButton
                    val url: String
                    url = AdUtils.buildReportAdMailto(
                        context!!,
                        siteInfo.urlWeb,
                        siteInfo.reportAdEmail,
                        adRecord.title!!,
                        adRecord.id,
                        adRecord.link!!
                    )
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val hostActivity = activity!!
                    if (intent.resolveActivity(hostActivity.packageManager) != null) {
                        startActivity(intent)
                    } else {
                        AdUtils.openUrl(activity!!, siteInfo.reportFallbackContactUrl)
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * When the ad has no user name, the report uses "TITLE: " followed by the ad title, and a
     * missing user id becomes 0; without a mail app it falls back to the contact URL.
     */
    private fun showReportUserOptions() {
        serialRunner.enqueue {
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.report_user_prompt)
                .setPositiveButton(R.string.option_report_user) { _, _ ->
                    val siteInfo = adViewModel.segmentConfigurationManager.current
                    val adRecord = currentAd ?: return@setPositiveButton
                    val url: String
                    url = AdUtils.buildReportUserMailto(
                        requireContext(),
                        siteInfo.reportAdEmail,
                        adRecord.userName
                            ?: "TITLE: " + adRecord.title,
                        adRecord.userId ?: 0
                    )
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    if (intent.resolveActivity(requireActivity().packageManager) != null) {
                        startActivity(intent)
                    } else {
                        AdUtils.openUrl(requireActivity(), siteInfo.reportFallbackContactUrl)
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }


    /**
     * A null from buildUserAdsDirections means nothing happens. Exceptions from navigate, such as
     * when the current destination has no such action, are swallowed, so the tap does nothing.
     */
    protected fun openUserAds(userId: Int, userName: String) {
        val directions = buildUserAdsDirections(userId, userName)
        if (directions != null) {
            try {
                findNavController().navigate(directions)
            } catch (t: Throwable) {
            }
        }
    }

    /**
     * Subclasses can override this to send the user's ads to another destination, or return null
     * to turn the action off.
     */
    protected open fun buildUserAdsDirections(userId: Int, userName: String): NavDirections? {
        return DetailFragmentDirections.toAdBrowserUserAds(userId, userName)
    }


    /**
     * Asks for an interstitial to load, then returns false so the activity still performs its
     * usual back handling.
     */
    override fun handlesBack(): Boolean {
        requestInterstitial()
        return false
    }
}
