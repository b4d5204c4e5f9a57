/*
 * Shows a scrollable, swipeable feed of ads whose data, adapter, filters and list mode all live in
 * AdListViewModel, while the fragment only wires views to it. onAttach requires a FilterSource
 * host. onCreate injects the model and subscribes to its streams, and onViewCreated binds views,
 * listeners and the search field. The list mode (Normal, Search, OnlySearch), together with the
 * notifications state, decides which of toolbar title, filter bar, result count, search button and
 * FAB are visible. Keywords typed in the search field go into the model, and the model's filters
 * are written back to the field and the filter bar.
 */
package sk.fennorix.dzo.uicontrollers

import android.app.Activity
import android.app.ActivityOptions
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.transition.Fade
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import analytics.Analytics
import feed.FeedView
import feed.FeedItem
import feed.SwipeActionCallback
import gratis.zu.verschenken.R
import geo.GeoPoint
import app.navigation.AdBrowserFragmentArgs
import app.navigation.FilterSource
import app.navigation.HomescreenDirections
import sk.fennorix.location.AdUtils
import sk.fennorix.location.AoiPickerActivity
import sk.fennorix.location.BaseActivity
import sk.fennorix.location.CategoryPickerActivity
import sk.fennorix.location.MainActivity
import sk.fennorix.location.MenuItemId
import sk.fennorix.location.SearchFilterView
import sk.fennorix.location.addDisposable
import sk.fennorix.location.getAppComponent
import sk.fennorix.location.toAdModel
import sk.fennorix.dzo.data.AdFilter
import sk.fennorix.dzo.uihelpers.FabButtonWithIcon
import app.ui.ToastManager
import util.ClickThrottler
import ads.feed.BaseViewHolder
import ads.feed.ContentViewHolder.Companion.asContentViewHolder
import ad.submit.AdListViewModel
import ad.submit.AdListViewModel.ListMode
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import kotlin.math.min

/**
 * Subclasses adjust behaviour through the open hooks (isSearchAllowed, isFabEnabled,
 * isFilterBarEnabled, openAddAd, buildNavigationAction, defaultNavigationAction). The feed calls
 * back through FeedListener, and the host activity asks handlesBack before doing its own back
 * handling.
 */
open class AdBrowserFragment : Fragment(R.layout.fragment_ad_browser), FeedView.FeedListener, MainActivity.BackPressListener {
    /**
     * Scoped to this fragment and created on first access; the factory calls requireActivity, so
     * the model must not be touched before the fragment is attached.
     */
    protected val model: AdListViewModel by viewModels { SavedStateViewModelFactory(requireActivity().application, this) }

    /**
     * Each holds only the latest request of its kind; starting a new one disposes the previous
     * subscription.
     */
    private var favouriteDisposable: Disposable? = null
    private var seenDisposable: Disposable? = null
    private var refreshDisposable: Disposable? = null
    private var locationDisposable: Disposable? = null

    /**
     * Host activity as FilterSource, set in onAttach and cleared in onDetach; supplies menu
     * selections and opens the menu.
     */
    private var callbacks: FilterSource? = null

    /**
     * View references are assigned in onViewCreated and nulled in onDestroyView, so callbacks that
     * outlive the view find null and skip their UI work.
     */
    private var refresher: SwipeRefreshLayout? = null
    private var searchFilter: SearchFilterView? = null
    private var fab: FabButtonWithIcon? = null
    private var searchText: EditText? = null
    private var toolbarTitle: TextView? = null
    private var resultCount: TextView? = null
    private var searchButton: View? = null
    private var noItemsView: View? = null
    private var searchReset: View? = null
    /**
     * Backing values for isFabEnabled and isSearchAllowed; subclasses override the methods rather
     * than these fields.
     */
    private var fabEnabled = true
    private var searchAllowed = true
    private val filterBarEnabled: Boolean = true
    /**
     * One throttler shared by the FAB, add-ad and picker clicks.
     */
    private val clickThrottle = ClickThrottler()
    private val disposables = CompositeDisposable()
    /**
     * One ToastManager per message kind, so each kind of toast is handled apart from the others.
     */
    private val seenAdsToast = ToastManager()
    private val reservedAdsToast = ToastManager()
    private val favouriteToast = ToastManager()
    private val markedSeenToast = ToastManager()

    /**
     * Kept in a field because the filter view gets it only through a WeakReference; this field is
     * what keeps it reachable for the fragment's lifetime.
     */
    private val searchFilterListener = SearchFilterListener()

    /**
     * The row is updated at once, before the model call. Rows that ContentViewHolder.from does
     * not accept are ignored. The context is held weakly so the pending request does not keep the
     * row's context alive; the toast is skipped if that context is gone.
     */
    private fun setFavourite(holder: BaseViewHolder, isFavourite: Boolean) {
        val itemHolder = holder.asContentViewHolder() ?: return
        itemHolder.setFavourite(isFavourite)
        val weakRef = WeakReference(holder.itemView.context)
        // Only the most recent swipe's completion shows a toast; an earlier subscription is
        // dropped here.
        favouriteDisposable?.dispose()
        favouriteDisposable = model.markFavourite(itemHolder.itemKey, isFavourite)
            .subscribe {
                showFavouriteToast(weakRef, this, isFavourite)
            }
    }

    /**
     * Mirrors setFavourite for the seen flag: rows that are not content rows are ignored, the row
     * changes at once, the older subscription is disposed, and the toast is skipped once the row's
     * context is gone.
     */
    private fun setSeen(holder: BaseViewHolder, isSeen: Boolean) {
        val itemHolder = holder.asContentViewHolder() ?: return
        itemHolder.setSeen(isSeen)
        val weakRef = WeakReference(holder.itemView.context)
        seenDisposable?.dispose()
        seenDisposable = model.markSeen(itemHolder.itemKey, isSeen)
            .subscribe {
                showSeenToast(weakRef, this, isSeen)
            }
    }

    /**
     * Called once per view from onViewCreated. The adapter belongs to the model, so it survives
     * view recreation and is detached again in onDestroyView.
     */
    private fun setupRecyclerView(recyclerView: RecyclerView) {
        val manager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = manager
        // Declares that adapter changes do not change the RecyclerView's own size, so it skips
        // re-measuring itself on each update.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = model.adapter.adapter
        recyclerView.isFocusable = false
        recyclerView.isFocusableInTouchMode = false

        // Add a scroll listener to detect the scroll direction
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Sum of drag movement since the last reset; dragging down 30 then up 10 gives 20,
            // which hides the FAB when scrolling settles.
            private var dy = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                fun doFaBScrolling() {
                    // Decides on SETTLING or IDLE only. The early returns below also skip the
                    // reset, so dy keeps accumulating while any of them applies.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (dy > 0) {
                            fab?.hide()
                        } else if (dy < 0) {
                            fab?.show()
                        }
                        // Reset the accumulated dy value
                        dy = 0
                    }
                }
                // No FAB movement when the FAB is disabled, while notifications are shown, or in
                // OnlySearch mode.
                if (!isFabEnabled()) return
                if (model.isShowingNotifications) return
                if (model.mode == ListMode.OnlySearch) return
                doFaBScrolling()
            }

            override fun onScrolled(recyclerView: RecyclerView, changedDx: Int, changedDy: Int) {
                // Only finger-driven movement counts; distance covered by a fling while settling
                // is ignored.
                if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // accumulate the change while the user is actively dragging
                    dy += changedDy
                }
            }
        })

        // In search mode, hide the keyboard and move the search filter along with scrolling
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // This listener only acts in Search mode; in the other modes the keyboard and the
                // filter bar are left alone.
                if (model.mode != ListMode.Search) return
                fun hideKeyboard() {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        searchText?.let { hideKeyboard(it) }
                    }
                }

                fun showActions() {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Called each time scrolling comes to rest.
                        searchFilter?.toggle()
                    }
                }
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> hideKeyboard()
                    RecyclerView.SCROLL_STATE_IDLE -> showActions()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (model.mode != ListMode.Search) return
                // Gets the raw per-frame dy while dragging or settling, so the filter bar moves
                // together with the list.
                if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                    searchFilter?.translateBy(dy)
                }
            }
        })

        val callback = createItemTouchHelper()
        callback.attachToRecyclerView(recyclerView)
    }

    /**
     * Left swipe toggles seen and right swipe toggles favourite. The holders are cast to
     * BaseViewHolder, so the adapter must create BaseViewHolder rows.
     */
    private fun createItemTouchHelper(): ItemTouchHelper {
        val listener = object : SwipeActionCallback.SwipeActionListener {
            override fun onLeftSwipeToggle(viewHolder: RecyclerView.ViewHolder, state: Boolean) {
                setSeen(viewHolder as BaseViewHolder, state)
            }
            override fun onRightSwipeToggle(viewHolder: RecyclerView.ViewHolder, state: Boolean) {
                setFavourite(viewHolder as BaseViewHolder, state)
            }
        }

        // The third argument is true only when settings.feedLayoutType is 0.
        val swipeController = SwipeActionCallback(
            resources,
            listener,
            model.settings.feedLayoutType == 0
        )

        return ItemTouchHelper(swipeController)
    }

    /**
     * Both switches store their state in the model; the switch-state observers registered in
     * onViewCreated then request a refresh. The popup is anchored to the toolbar, so it is not
     * shown without one.
     */
    private fun showContextMenu() {
        findToolbar() ?: return // the menu is placed below the toolbar

        val popupView = layoutInflater.inflate(R.layout.adbrowser_contextmenu_layout, null)

        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow.elevation = resources.getDimension(R.dimen.popup_window_elevation)
        // Popup enter and exit transitions are set only from API 23 on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Fade()
            popupWindow.exitTransition = Fade()
        }

        popupView.findViewById<Switch>(R.id.seen_switch).run {
            // A switch state that has no value yet shows as off.
            isChecked = model.getSeenSwitchState().value ?: false
            setOnCheckedChangeListener { buttonView, isChecked ->
                model.setSeenSwitchState(isChecked)
                seenAdsToast.showToast(
                    buttonView.context,
                    if (isChecked) R.string.toast_seen_ads_are_shown else R.string.toast_seen_ads_are_hidden,
                    Toast.LENGTH_SHORT
                )
            }
        }

        popupView.findViewById<Switch>(R.id.reserved_switch).run {
            isChecked = model.getReservedSwitchState().value ?: false
            setOnCheckedChangeListener { buttonView, isChecked ->
                model.setReservedSwitchState(isChecked)
                reservedAdsToast.showToast(
                    buttonView.context,
                    if (isChecked) R.string.toast_reserved_ads_are_shown else R.string.toast_reserved_ads_are_hidden,
                    Toast.LENGTH_SHORT
                )
            }
        }

        // Marks everything seen only after the dialog is confirmed; the result is not kept or
        // reported.
        popupView.findViewById<View>(R.id.mark_all_as_seen).setOnClickListener {
            confirmMarkAllSeen {
                model.markAllSeen().subscribe()
            }
        }

        // Get the location of the fragment's view in the window
        val location = IntArray(2)
        // Window coordinates of the fragment's top-left corner; index 1 is the vertical offset.
        requireView().getLocationInWindow(location)

        // Calculate the vertical position for the popup window
        val y = findToolbar()!!.height + location[1]

        // Show the popup window at the top end, below the toolbar
        popupWindow.showAtLocation(view, Gravity.TOP or Gravity.END, 0, y)
    }

    /**
     * Hidden when disabled or while notifications are shown. Otherwise the mode picks the icon and
     * label: add ad in Normal, add filter in Search, save in OnlySearch. Called after any mode or
     * notification-state change.
     */
    private fun updateFab() {
        val fab = this.fab ?: return

        if (!isFabEnabled()) {
            fab.visibility = View.GONE
            return
        }

        if (!model.isShowingNotifications) {
            fab.visibility = View.VISIBLE
            val icon = when(model.mode) {
                ListMode.Normal -> {
                    R.drawable.ic_add
                }
                ListMode.Search -> {
                    R.drawable.ic_add_alert
                }
                ListMode.OnlySearch -> {
                    R.drawable.ic_checkmark
                }
            }

            val label = when(model.mode) {
                ListMode.Normal -> {
                    R.string.add_an_ad_text
                }
                ListMode.Search -> {
                    R.string.add_filter
                }
                ListMode.OnlySearch -> {
                    R.string.save
                }
            }
            fab.setText(label)
            fab.setIconResource(icon)
            fab.show()
        } else {
            fab.visibility = View.GONE
        }
    }

    /**
     * The refresh spinner stops on both success and error. The refresher is held weakly so a slow
     * load does not keep the view alive. Without a view it returns before subscribing, and a new
     * call drops the previous subscription.
     */
    private fun subscribeAds(source: Completable) {
        val refresher = refresher ?: return

        refreshDisposable?.dispose()
        val weakRefresher = WeakReference(refresher)
        refreshDisposable = source.subscribe(
            { weakRefresher.get()?.isRefreshing = false },
            { weakRefresher.get()?.isRefreshing = false })
    }

    private fun findNotificationButton() : View? {
        val view = view ?: return null
        return view.findViewById(R.id.toolbar_open_notification_configuration)
    }

    /**
     * The hint about saving the filter as a notification appears only when the empty result comes
     * from Search mode.
     */
    private fun updateNoItemsView(isEmpty: Boolean, isSearch: Boolean) {
        if (isEmpty) {
            noItemsView?.visibility = View.VISIBLE
            noItemsView?.findViewById<View>(R.id.save_notification_filter_motivation)?.visibility =
                if (isSearch) View.VISIBLE else View.GONE
        } else {
            noItemsView?.visibility = View.GONE
        }
    }

    /**
     * Switches Normal and Search back and forth; OnlySearch is never left from here. Entering
     * Search makes the text field typable without suggestions. Leaving it turns input off and
     * resets the filters through resetSearch.
     */
    private fun toggleSearchMode() {
        // prevent toggling on search activity
        if (model.mode == ListMode.OnlySearch) return

        val newMode = if (model.mode == ListMode.Normal) ListMode.Search else ListMode.Normal
        model.mode = newMode

        updateViewsForMode()
        updateSearchButtonState()
        updateFab()

        if (model.mode == ListMode.Search) {
            searchText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        } else {
            searchText?.inputType = InputType.TYPE_NULL
            resetSearch()
        }

        // After every mode switch the list starts again from its top.
        findRecyclerView()?.scrollToPosition(0)
    }

    /**
     * Recomputes the distances shown in the visible
     * rows against the centre of the single filter's area, or the last known device location when
     * that filter has no area. With more than one filter it does nothing.
     */
    private fun updateDistances() {
        val recyclerView = findRecyclerView() ?: return

        // only apply if there is not more than one filter
        val filters = model.currentFilters
        if (filters.size > 1) return

        val filterLoc = filters[0].aoi
        val locationPoint : GeoPoint? = if (filterLoc != null) {
            GeoPoint(filterLoc.centerLat, filterLoc.centerLng)
        } else {
            defaultSearchLocation
        }

        // The cast holds because setupRecyclerView installs a LinearLayoutManager.
        val recyclerViewLayoutManager = recyclerView.layoutManager as LinearLayoutManager
        val recyclerViewFirstVisiblePos = recyclerViewLayoutManager.findFirstVisibleItemPosition()
        val recyclerViewLastVisiblePos = recyclerViewLayoutManager.findLastVisibleItemPosition()

        // get the visible holders so their distances can be updated in place
        val adapterViewHolders = (recyclerViewFirstVisiblePos..recyclerViewLastVisiblePos).mapNotNull {
            recyclerView.findViewHolderForAdapterPosition(it)
        }

        model.adapter.updateDistances(adapterViewHolders, locationPoint)
    }

    private fun findRecyclerView(): RecyclerView? {
        val view = view ?: return null
        return view.findViewById(R.id.recyclerView)
    }

    /**
     * OnlySearch forces the search text, result count, reset button and filter bar on and enables
     * text input. Otherwise Search shows the filter text and result count, Normal shows the
     * toolbar title, and the reset button is hidden.
     */
    private fun updateViewsForMode() {
        fun findFilterTextLayout() : View? {
            val view = view ?: return null
            return view.findViewById(R.id.search_filter_text_layout)
        }

        if (model.mode == ListMode.OnlySearch) {
            searchText?.inputType = InputType.TYPE_CLASS_TEXT

            findFilterTextLayout()?.visibility = View.VISIBLE
            toolbarTitle?.visibility = View.GONE
            resultCount?.visibility = View.VISIBLE
            searchReset?.visibility = View.VISIBLE
            searchFilter?.active = true
            model.adapter.setSearchMode(true)
            return
        }

        val showFilterBar = model.mode == ListMode.Search
        val showTitle= model.mode == ListMode.Normal

        searchFilter?.active = showFilterBar
        model.adapter.setSearchMode(showFilterBar)

        findFilterTextLayout()?.visibility = if (showTitle) View.GONE else View.VISIBLE
        toolbarTitle?.visibility = if (showTitle) View.VISIBLE else View.GONE
        resultCount?.visibility = if (!showFilterBar) View.GONE else View.VISIBLE
        searchReset?.visibility = View.GONE
    }

    /**
     * While the notifications state is true, the search button stays hidden with its icon
     * unchanged and the notification button is shown. Otherwise the icon is a close mark in Search
     * and a search mark elsewhere. The button is also hidden when search is not allowed, while
     * notifications are shown, or in OnlySearch.
     */
    private fun updateSearchButtonState() {
        val filtersEnabled = model.getNotificationsState().value == true

        // update drawable resource
        if (!filtersEnabled) {
            val icon = if (model.mode == ListMode.Search) R.drawable.ic_close else R.drawable.ic_search
            (searchButton as? ImageView)?.setImageDrawable(resources.getDrawable(icon, null))
        }

        // hide if search disabled
        searchButton?.visibility = if (!isSearchAllowed() || model.isShowingNotifications || filtersEnabled || model.mode == ListMode.OnlySearch) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // the notification button is shown only while filters are enabled
        findNotificationButton()?.visibility = if (!filtersEnabled) View.GONE else View.VISIBLE
    }

    private fun findToolbar(): View? {
        val view = view ?: return null
        return view.findViewById(R.id.toolbar)
    }

    /**
     * cb runs only on OK; cancel just closes the dialog.
     */
    private fun confirmMarkAllSeen(cb: () -> Unit) {
        val context = requireContext()
        val alert = AlertDialog.Builder(context)
            .setPositiveButton(android.R.string.ok) { _, _ -> cb() }
            .setNegativeButton(R.string.cancel, null)
            .setMessage(R.string.mark_all_as_seen_confirmation_text)

        alert.show()
    }

    /**
     * Read fresh from the location service on each access and null when it has no location.
     */
    private val defaultSearchLocation: GeoPoint?
        get() = model.locationService.currentLocation()

    /**
     * Handles the filter bar's buttons. Categories and area open picker activities with request
     * codes 203 and 204, whose results come back through onActivityResult. The current-location
     * button builds an area directly.
     */
    inner class SearchFilterListener: SearchFilterView.SearchFilterDelegate {
        // Each radius is 50 divided by the AdUtils distance value for this point; if
        // calcLatDistance returned 100, radiusLat would be 0.5. The display name falls back to a
        // generic string when no city name is found.
        private val locationPicker : (GeoPoint) -> Unit =  { loc: GeoPoint ->
            val radiusLat = 50 / AdUtils.calcLatDistance(loc.latitude, loc.longitude)
            val radiusLon = 50 / AdUtils.calcLonDistance(loc.longitude, loc.latitude)
            val aoi = AdFilter.Area(loc.latitude, loc.longitude, radiusLat, radiusLon)
            model.setLocationAoi(aoi)
            val displayName = AdUtils.getCityName(model.context, loc) ?: model.context.getString(R.string.aoi_chosen_location)
            model.setLocationName(displayName)
        }

        override fun onCurrentLocationClick() {
            searchText?.let { hideKeyboard(it) }

            val currentLocation = defaultSearchLocation
            if (currentLocation != null) {
                locationPicker(currentLocation)
            } else {
                // Without a known location the request goes through the service with the same
                // picker as callback. The host activity is cast to BaseActivity here.
                model.locationService.requestLocation(activity as BaseActivity, 5000L, locationPicker, null)
            }
        }

        override fun onCategoriesClick() {
            searchText?.let { hideKeyboard(it) }

            val filter = model.currentFilters

            clickThrottle.throttle {
                val intent = Intent(context, CategoryPickerActivity::class.java)
                // Only the first filter's categories are sent to the picker.
                intent.putExtra("categories", filter[0].categories.toIntArray())

                startActivityForResult(intent, 203,
                    ActivityOptions.makeCustomAnimation(context!!,
                        R.anim.slide_from_bottom_with_scale_up,
                        R.anim.nav_default_exit_anim
                    ).toBundle())
            }
        }

        override fun onDistanceClick() {
            searchText?.let { hideKeyboard(it) }

            val filter = model.currentFilters

            clickThrottle.throttle {
                val intent = Intent(this@AdBrowserFragment.context, AoiPickerActivity::class.java)
                // The extra is null when the first filter has no area.
                intent.putExtra("aoi", filter[0].aoi?.toBundle())

                startActivityForResult(intent, 204,
                    ActivityOptions.makeCustomAnimation(context!!,
                        R.anim.slide_from_bottom_with_scale_up,
                        R.anim.nav_default_exit_anim
                    ).toBundle())
            }
        }
    }

    private fun hideKeyboard(view: View) {
        AdUtils.hideKeyboard(view)
    }

    /**
     * Applies only to single-filter states. Setting the text fires the TextWatcher, which writes
     * the same keywords back to the model.
     */
    private fun reloadSearchText() {
        if (model.currentFilters.size > 1) return
        searchText?.setText(model.currentFilters[0].keywords.joinToString(" "))
    }

    /**
     * Clears the fallback filter and refreshes, then shows the first filter's keywords again,
     * joined with spaces.
     */
    private fun resetSearch() {
        if (model.currentFilters.size > 1) return
        searchText?.let { hideKeyboard(it) }
        model.clearFallbackFilterAndRefresh()
        searchText?.setText(model.currentFilters[0].keywords.joinTo(StringBuilder(), " "))
    }

    protected open fun isSearchAllowed(): Boolean = searchAllowed

    protected open fun isFabEnabled(): Boolean = fabEnabled

    protected open fun isFilterBarEnabled(): Boolean = filterBarEnabled

    /**
     * Opens the add-ad screen with request code 212; onActivityResult here
     * has no branch for 212.
     */
    protected open fun openAddAd() {
        clickThrottle.throttle {
            AdUtils.openAddAdActivity(requireActivity(), 212)
        }
    }

    /**
     * The adapter is prepared and scroll-to-top disabled before the ids are checked, so both
     * happen even when null is returned. The detail screen gets all current ids, the title, a flag
     * that is the inverse of isDistanceVisible, and the tapped position.
     */
    protected open fun buildNavigationAction(position: Int): NavDirections? {
        model.adapter.prepareForNavigation()
        model.disableScrollToTop()
        model.getIds().value ?: return null

        view?.let { hideKeyboard(it) }

        return HomescreenDirections.toDetailFragment(
            model.getIds().value!!.toIntArray(),
            model.buildTitle(),
            !model.adapter.isDistanceVisible(),
            position)
    }

    /**
     * The screen reached after the FAB saves a filter.
     */
    protected open fun defaultNavigationAction(): NavDirections? =
        HomescreenDirections.toNotificationConfiguration()

    /**
     * Does nothing when a subclass returns no action.
     */
    open fun navigateToDefault() {
        val action = defaultNavigationAction() ?: return

        findNavController().navigate(action)
    }

    open fun clearFilters() {
        model.clearFallbackFilterAndRefresh()
    }

    /**
     * Goes straight to the model; unlike a swipe, it updates no row and shows no toast.
     */
    override fun markFavourite(adId: Int, isFavourite: Boolean): Completable {
        return model.markFavourite(adId, isFavourite)
    }

    /**
     * Back in Search mode returns to Normal and is consumed; in every other mode the host handles
     * it.
     */
    override fun handlesBack(): Boolean {
        if (model.mode == ListMode.Search) {
            toggleSearchMode()
            return true
        }
        return false
    }

    /**
     * Results other than RESULT_OK are ignored. An OK result must carry the expected extras,
     * because they are force-unwrapped. A picked area without a name gets the generic location
     * label.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 203 && resultCode == Activity.RESULT_OK) {
            val categories = data!!.getIntArrayExtra("categories")
            model.setCategories(categories!!.toList())
        }

        if (requestCode == 204 && resultCode == Activity.RESULT_OK) {
            model.setLocationAoi(AdFilter.Area.fromBundle(
                data!!.getBundleExtra("aoi")!!
            ))
            model.setLocationName(data.getStringExtra("name") ?: getString(R.string.aoi_chosen_location))
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A host that does not implement FilterSource fails here at attach time.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is FilterSource) {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        callbacks = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection comes first; everything below relies on the model's injected services.
        requireActivity().application.getAppComponent().injectAdListViewModel(model)
        model.setShowAdsFlag(isSearchAllowed())

        model.getTitle().observe(this) { toolbarTitle?.text = it }
        model.adapter.setItemProvider(object : FeedView.ItemProvider {
            // The provider lives in the model's adapter, so it holds the fragment weakly; after
            // the fragment is gone, item requests fail with an error.
            private val weakRef = WeakReference(this@AdBrowserFragment)
            override fun getItem(id: Int): Single<FeedItem> {
                val strongThis = weakRef.get() ?: return Single.error(Throwable("already destroyed"))
                return strongThis.model.getOnce(id)
                    .map { it.toAdModel() }
                    .observeOn(AndroidSchedulers.mainThread())
            }
        })
        // Observed with the fragment as owner, so this keeps running across view recreation while
        // the view-bound fields may be null.
        model.getIds().observe(this) { items ->
            model.adapter.setItems(items)
            resultCount?.text = items.size.toString()
            updateNoItemsView(items.isEmpty(), model.mode == ListMode.Search)
        }

        val weakThis = WeakReference(this)
        // Every emission clears the cache, updates ad config and asks for a refresh. The empty
        // error handler ends the stream quietly instead of passing the error on.
        disposables.addDisposable(model.getCountObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                weakThis.get()?.let { fragment ->
                    fragment.model.clearCache()
                    fragment.model.updateAdConfig()
                    fragment.model.requestRefresh()
                }
            }) { }
        )

        // A segment change also drops the current ids before the refresh, so the list empties
        // instead of showing the old segment's items.
        disposables.addDisposable(model.settings.segmentObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                model.clearCache()
                model.clearIds()
                model.updateAdConfig()
                model.requestRefresh()
            })

        model.adsConfiguration.config
            .observe(this) { model.updateAdConfig() }
        // Enabling notifications clears the search and stops typing in the field; any change then
        // re-syncs the views, search button and FAB.
        model.getNotificationsState().observe(this) { enabled ->
            if (enabled) {
                resetSearch()
                searchText?.inputType = InputType.TYPE_NULL
            }
            updateViewsForMode()
            updateSearchButtonState()
            updateFab()
        }
    }

    /**
     * Subscriptions collected in disposables, including those added in onViewCreated, live until
     * the fragment itself is destroyed.
     */
    override fun onDestroy() {
        favouriteDisposable?.dispose()
        seenDisposable?.dispose()
        disposables.dispose()
        refreshDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * Detaching the adapter matters because it belongs to the model and would otherwise keep the
     * old RecyclerView. The location subscription is disposed here because a new one is created
     * with each view.
     */
    override fun onDestroyView() {
        noItemsView = null
        refresher = null
        resultCount = null
        searchReset = null
        searchButton = null
        fab = null
        searchFilter = null
        searchText = null
        toolbarTitle = null
        findRecyclerView()?.adapter = null
        locationDisposable?.dispose()

        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the title, which may depend on state changed while another screen was shown.
        toolbarTitle?.text = model.buildTitle()
        updateViewsForMode()
    }

    /**
     * The model writes its own state; onViewCreated reads it back with restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        model.saveState(outState)
    }

    /**
     * Each time the screen becomes visible, all of the app's posted notifications are cancelled,
     * the notification state is refreshed, and cached items are reloaded.
     */
    override fun onStart() {
        super.onStart()
        val manager = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancelAll()

        model.refreshNotifications()

        toolbarTitle?.text = model.buildTitle()

        model.clearCache()
        model.adapter.reload()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Order matters: views are bound before the observers that use them, and the saved state is
     * restored before the final refresh of mode-dependent views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fun findResetButton(): View = view.findViewById(R.id.search_reset)

        noItemsView = view.findViewById(R.id.no_items_found)
        searchButton = view.findViewById(R.id.search_button)
        refresher = view.findViewById(R.id.refresher)
        searchFilter = view.findViewById<SearchFilterView>(R.id.search_filter)?.also { filter ->
            filter.setParentView(view.findViewById(R.id.search_filter_layout))
        }
        toolbarTitle = view.findViewById(R.id.toolbar_title)
        searchText = view.findViewById(R.id.search_filter_text)
        fab = view.findViewById(R.id.fab)
        resultCount = view.findViewById(R.id.result_count)
        val menuButton = view.findViewById<ImageView>(R.id.menu_button)
        val moreOptionsButton = view.findViewById<View>(R.id.context_menu_button)
        searchReset = findResetButton()

        // The adapter lives longer than the view, so it gets the fragment only weakly.
        model.adapter.setListener(WeakReference(this@AdBrowserFragment))

        // determine if we need back button or menu button
        val args = arguments
        // Without arguments the menu button gets no click listener.
        if (args != null) {
            val navArgs = AdBrowserFragmentArgs.fromBundle(args)
            if (navArgs.isHome) {
                // The menu subscription is stored on the model, so one left by an earlier view is
                // disposed before it is replaced.
                model.adLoader?.dispose()
                model.adLoader = callbacks!!.menuSelections()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        when(it) {
                            MenuItemId.NearestAds -> {
                                model.showNearest()
                            }
                            MenuItemId.NewestAds -> {
                                model.showNewest()
                            }
                            MenuItemId.MyNotifications -> {
                                model.showNotifications()
                            }
                            MenuItemId.FavouriteAds -> {
                                model.showFavourites()
                            }
                            MenuItemId.ContactedAds -> {
                                model.showContacted()
                            }
                            else -> { }
                        }

                        updateViewsForMode()
                        updateSearchButtonState()

                        // Scrolls to the top only when the model's pending request says so;
                        // consuming it stops it from repeating.
                        if (model.consumeScrollToTop()) {
                            findRecyclerView()?.scrollToPosition(0)
                        }
                    }
            }
            if (!navArgs.isHome) {
                // On screens that are not home, the down arrow rotated 90 degrees acts as a back
                // button.
                menuButton.setImageResource(R.drawable.ic_arrow_down)
                menuButton.rotation = 90f
                menuButton.setOnClickListener { findNavController().navigateUp() }
            } else {
                menuButton.setOnClickListener { callbacks?.openMenu() }
            }
        }

        searchReset?.setOnClickListener { clearFilters() }

        // stop the refresh indicator once the initial load completes
        subscribeAds(model.fetchFromNetworkOnce())

        // Pull-to-refresh forces a network fetch; subscribeAds stops the spinner when it
        // completes.
        refresher!!.setOnRefreshListener {
            subscribeAds(model.fetchFromNetwork())
        }

        // The filter observer is registered only after the first segment value, so binding the
        // filter bar can read the current segment configuration.
        disposables.addDisposable(model.settings.segmentObservable
            .firstOrError()
            .subscribe({
                // This observer ignores states with several filters. The field is rewritten only
                // when the keywords its text gives differ: setText fires the TextWatcher, which
                // calls setKeywords and changes the filters again, so an unconditional setText
                // would keep looping.
                model.getFilters().observe(viewLifecycleOwner) { filters ->
                    if (filters.size > 1) return@observe

                    searchFilter?.let { filterView ->
                        val aoi = filters[0].aoi
                        val categories = filters[0].categories
                        val locationName = filters[0].locationName
                        val state = SearchFilterView.Data(categories, aoi, locationName, model.isLocationSet)
                        filterView.bind(state, requireActivity().application.getAppComponent().provideSegmentConfigStore().current)
                    }

                    val text = searchText ?: return@observe
                    val keywords = filters[0].keywords.joinToString(" ").trim()
                    // For example, "  red bike big lamp " splits into four words, and the first
                    // three give "red bike big"; if the model holds "red bike big", the text is
                    // left as typed.
                    val typed = text.text.toString().trim().split("\\s+".toRegex())
                    if (keywords != typed.take(MAX_KEYWORDS).joinToString(" ")) {
                        text.setText(keywords)
                    }
                }
            }) { })

        findRecyclerView()?.let { setupRecyclerView(it) }

        // update distances when the location changes
        val weakThis = WeakReference(this@AdBrowserFragment)
        // Distances are recomputed for visible rows on every location update while this view
        // exists.
        locationDisposable = model.locationService.locationUpdates()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { weakThis.get()?.updateDistances() }

        // LiveData also delivers the current value to a new observer, so each switch may trigger a
        // refresh when the view becomes active.
        model.getSeenSwitchState().observe(viewLifecycleOwner) {
            model.requestRefresh()
        }
        model.getReservedSwitchState().observe(viewLifecycleOwner) {
            model.requestRefresh()
        }

        // configure notifications button
        findNotificationButton()?.setOnClickListener {
            findNavController().navigate(HomescreenDirections.toNotificationConfiguration())
        }

        // prepare search text
        searchText!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val words = s.toString().trim().split("\\s+".toRegex())
                val keywords = words
                    .subList(0, min(MAX_KEYWORDS, words.size))
                    .filterNot { it.isBlank() }
                model.setKeywords(keywords)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The search key only hides the keyboard; the search itself follows text changes.
        searchText!!.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(v)
                true
            } else {
                false
            }
        }
        searchText!!.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            Log.v("AdBrowserFragment", "Focus change $hasFocus")
        }
        // A tap on the field activates the filter bar.
        searchText!!.setOnClickListener {
            searchFilter!!.active = true
        }

        // Weak reference; the searchFilterListener field keeps the delegate alive.
        searchFilter!!.delegate = WeakReference(searchFilterListener)

        // In Normal the FAB opens add-ad. In Search or OnlySearch it saves the filter and then
        // navigates, moved onto the UI thread in case the callback arrives elsewhere.
        fab?.setOnClickListener {
            if (model.mode != ListMode.Search && model.mode != ListMode.OnlySearch) {
                if (model.mode == ListMode.Normal) {
                    clickThrottle.throttle { openAddAd() }
                }
            } else {
                model.saveFilterWithCallback {
                    activity?.runOnUiThread { navigateToDefault() }
                }
            }
        }

        if (savedInstanceState != null) {
            model.restoreState(savedInstanceState)
        }

        // The context menu is offered only when search is allowed; otherwise the button is hidden
        // only if the filter bar is disabled as well.
        if (isSearchAllowed()) {
            moreOptionsButton.setOnClickListener { showContextMenu() }
        } else if (!isFilterBarEnabled()) {
            moreOptionsButton.visibility = View.GONE
        }

        searchButton!!.setOnClickListener {
            toggleSearchMode()
        }

        // Brings all mode-dependent views in line with the restored or initial state.
        updateFab()
        updateViewsForMode()
        updateSearchButtonState()
        reloadSearchText()
    }

    /**
     * The swallowed IllegalArgumentException is what NavController throws when the action is
     * unknown from the current destination.
     */
    override fun onItemClicked(position: Int) {
        val action = buildNavigationAction(position) ?: return
        try { findNavController().navigate(action) } catch (ignored: IllegalArgumentException) { }
    }

    /**
     * Logs a share event with source "feed" before handing off to AdUtils.
     */
    override fun onShareClicked(title: String, link: String) {
        val app = requireActivity().application.getAppComponent()

        app.analytics().logEvent(Analytics.Event.share_button_clicked, Bundle().also {
            it.putString("button_source", "feed")
        })
        AdUtils.shareAd(requireActivity(), app.provideSegmentConfigStore().current, title, link)
    }

    companion object {
        /**
         * At most this many words from the search field become keywords; the filter observer
         * compares against the same cut-off.
         */
        private const val MAX_KEYWORDS = 3

        /**
         * Static helpers that receive the fragment explicitly and show nothing once the row's
         * context is gone.
         */
        private fun showFavouriteToast(weakRef: WeakReference<Context>, fragment: AdBrowserFragment, isFavourite: Boolean) {
            val context = weakRef.get() ?: return
            fragment.favouriteToast.showToast(
                context,
                if (isFavourite) R.string.toast_added_to_favourites else R.string.toast_removed_from_favourites,
                Toast.LENGTH_SHORT
            )
        }

        private fun showSeenToast(weakRef: WeakReference<Context>, fragment: AdBrowserFragment, isSeen: Boolean) {
            val context = weakRef.get() ?: return
            fragment.markedSeenToast.showToast(
                context,
                if (isSeen) R.string.toast_marked_as_seen else R.string.toast_marked_as_unseen,
                Toast.LENGTH_SHORT
            )
        }
    }
}
