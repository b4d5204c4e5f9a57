/*
 * Shows the signed-in user's profile and a list of their ads, backed by MyAdsViewModel, which
 * exposes the ad list, loading flag and profile as LiveData and owns the RecyclerView adapter.
 * onViewCreated wires up the views, observers and navigation. loadProfile runs on each onStart and
 * on pull-to-refresh: it asks the view model to refresh, then shows or hides the empty-state text,
 * or offers a retry dialog on failure. View references sit in nullable fields that are cleared in
 * onDestroyView, while the swipe helper lives for the whole fragment.
 */
package sk.fennorix.dzo.uicontrollers

import android.app.AlertDialog
import android.graphics.Canvas
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import gratis.zu.verschenken.R
import java.lang.ref.WeakReference
import io.reactivex.disposables.Disposable
import kotlin.math.max
import kotlin.math.min
import app.navigation.MyProfileDirections
import app.navigation.MyProfileFragmentArgs
import androidx.navigation.fragment.findNavController
import sk.fennorix.location.AdUtils
import sk.fennorix.location.NavbarView
import sk.fennorix.location.getAppComponent
import util.ClickThrottler
import ad.submit.MyAdsViewModel

class MyProfileFragment : Fragment(R.layout.fragment_my_profile), MyAdsViewModel.ItemClickListener {
    /**
     * One throttler gates both the add button and the row clicks, so all of those actions pass
     * through the same throttle.
     */
    private val actionDispatcher = ClickThrottler()
    private val viewModel: MyAdsViewModel by viewModels {
        // The fragment itself is passed as the saved-state owner, so the view model can read state
        // saved for this fragment.
        SavedStateViewModelFactory(requireActivity().application, this)
    }

    /**
     * These fields are nullable because the views exist only between onViewCreated and
     * onDestroyView; code running outside that span sees null and skips its work through ?.
     */
    private var recyclerView: RecyclerView? = null
    private var refresher: SwipeRefreshLayout? = null
    private var nameText: TextView? = null
    private var emailText: TextView? = null
    private var phoneText: TextView? = null
    private var userInfoLayout: View? = null
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Holds the current refresh subscription so that a new load, or destruction of the fragment,
     * can dispose the previous one.
     */
    private var loadSubscription: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model gets its dependencies injected before the fragment registers itself for
        // item clicks.
        activity!!.application.getAppComponent().injectMyAdsViewModel(viewModel)
        viewModel.setCallbacks(this)

        // Created once per fragment instance and attached again to each new RecyclerView in
        // onViewCreated.
        itemTouchHelper = ItemTouchHelper(SwipeCallback())
    }

    override fun onDestroy() {
        itemTouchHelper = null
        loadSubscription?.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        refresher = null
        // The adapter belongs to the view model and outlives this view, so it is detached here to
        // stop it referring to the destroyed RecyclerView.
        recyclerView?.adapter = null
        recyclerView = null
        emailText = null
        nameText = null
        phoneText = null
        userInfoLayout = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Reloads every time the fragment becomes visible, not only when it is first created.
        loadProfile()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.fab)
            .also {
                it.setOnClickListener {
                    actionDispatcher.throttle { AdUtils.openAddAdActivity(activity!!, 212) }
                }
            }

        view.findViewById<NavbarView>(R.id.navbar)
            .apply {
                setTitleText(R.string.my_account)
                setBackButtonClickListener {
                    this@MyProfileFragment.findNavController().popBackStack()
                }
                setContextMenuLayoutVisibility(View.VISIBLE)
                inflateContextMenu(R.layout.sign_out_button)
                    .setOnClickListener {
                        // The toast uses the button's own context because the fragment has already
                        // been popped off the back stack by then.
                        viewModel.removeSocialAccounts(activity!!)
                        this@MyProfileFragment.findNavController().popBackStack()
                        Toast.makeText(it.context, R.string.logged_out_success, Toast.LENGTH_LONG).show()
                    }
            }

        view.findViewById<View>(R.id.user_info_layout)
            .also {
                it.setOnClickListener { openModifyProfile() }
                userInfoLayout = it
            }

        if (arguments != null) {
            // The toast for the message in the arguments is gated by the view model's first-run
            // check rather than being shown on every view creation.
            viewModel.runIfFirstRun {
                MyProfileFragmentArgs.fromBundle(arguments!!).messageForUser
                    ?.let {
                        Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                    }
            }
        }

        refresher = view.findViewById<SwipeRefreshLayout>(R.id.refresher)
        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)

        nameText = view.findViewById(R.id.name)
        emailText = view.findViewById(R.id.email)
        phoneText = view.findViewById(R.id.phone)

        viewModel.adsLiveData
            .observe(viewLifecycleOwner) {
                viewModel.adsAdapter.setAds(it)
            }

        viewModel.loadingLiveData
            .observe(viewLifecycleOwner) {
                refresher?.isRefreshing = it
            }

        viewModel.profileLiveData
            .observe(viewLifecycleOwner) { profile ->
                profile.name?.let { nameText?.setText(it) }
                // Name and email are overwritten only when present, so a null value keeps whatever
                // the view already shows; a null or blank phone shows a placeholder instead.
                profile.email?.let { emailText?.setText(it) }
                phoneText?.setText(if (profile.phone.isNullOrBlank()) getString(R.string.no_phone_indicator) else profile.phone)
                // The info block is revealed only once a profile has arrived.
                userInfoLayout?.visibility = View.VISIBLE
            }

        recyclerView!!.layoutManager = LinearLayoutManager(context!!)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.adapter = viewModel.adsAdapter
        itemTouchHelper!!.attachToRecyclerView(recyclerView)

        val reference = WeakReference(this)
        // The listener holds the fragment weakly, so the refresh layout does not keep the fragment
        // alive.
        refresher!!.setOnRefreshListener { reference.get()?.loadProfile() }
    }

    private fun loadProfile() {
        val reference = WeakReference(this)
        // The empty-state text is hidden while loading and decided again only after the refresh
        // succeeds.
        setEmptyStateVisible(false)
        // Disposing the previous subscription first means only the latest refresh can update the
        // empty state or open the error dialog.
        loadSubscription?.dispose()
        loadSubscription = viewModel.refresh(true)
            .subscribe({ updateEmptyState() }, { reference.get()?.showNetworkErrorDialog() })
    }

    private fun updateEmptyState() {
        // A list that is empty and a list not yet loaded (null) both count as empty.
        setEmptyStateVisible(viewModel.adsLiveData.value.isNullOrEmpty())
    }

    private fun setEmptyStateVisible(visible: Boolean) {
        // Returns without effect if the view has already been destroyed.
        val root = view ?: return
        root.findViewById<View>(R.id.no_items_found_text).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun showNetworkErrorDialog() {
        // Skips the dialog when the fragment is no longer attached to a context.
        context?.let {
            // Reload retries the whole load; Back pops this screen, with runCatching swallowing
            // any navigation failure.
            AlertDialog.Builder(it)
                .setTitle(R.string.error)
                .setMessage(R.string.network_error_text)
                .setPositiveButton(R.string.reload) { _, _ -> loadProfile() }
                .setNegativeButton(R.string.back) { _, _ -> runCatching { this@MyProfileFragment.findNavController().popBackStack() } }
                .show()
        }
    }

    private fun openModifyProfile() {
        findNavController().navigate(MyProfileDirections.actionToModifyProfile())
    }

    override fun onItemClick(adId: Int) {
        actionDispatcher.throttle {
            // Looks up the clicked ad in the current list to get its owner; if the ad is missing
            // or has no userId, the click does nothing.
            val userId = viewModel.adsLiveData.value
                ?.find { it.adId == adId }
                ?.userId
                ?: return@throttle

            // The view model is reset before leaving for the edit screen.
            viewModel.reset()

            this@MyProfileFragment.findNavController().navigate(MyProfileDirections.actionToMyAdsEdit(adId, userId))
        }
    }

    /**
     * Built with no drag or swipe directions enabled; it mainly controls how a row's foreground
     * layer is drawn while it is moved sideways.
     */
    private inner class SwipeCallback : ItemTouchHelper.SimpleCallback(0, 0) {

        // Largest distance (80dp) a row may be dragged sideways
        private val maxTranslation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, resources.displayMetrics)

        /**
         * Keeps dX within plus or minus maxTranslation: if 80dp equals 160px, a dX of −300 gives
         * −160, while a dX of 50 stays 50.
         */
        private fun clampTranslation(dX: Float) = if (dX < 0) max(-maxTranslation, dX) else min(maxTranslation, dX)
        private fun resetTranslation(viewHolder: RecyclerView.ViewHolder) {
            (viewHolder as MyAdsViewModel.AdsAdapter.AdViewHolder).foreground.translationX = 0f
        }

        /**
         * A threshold of 2 means a row would have to travel twice its own width to count as
         * swiped.
         */
        override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
            return 2f
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // Rows cannot be reordered.
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

            val itemId = (viewHolder as MyAdsViewModel.AdsAdapter.AdViewHolder).itemId

            recyclerView?.let {
                // Calls the base clearView, not the override below, and uses the fragment's
                // RecyclerView field because onSwiped receives none.
                super.clearView(it, viewHolder)
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            // Returns the foreground to its resting position when the interaction ends.
            resetTranslation(viewHolder)
        }

        /**
         * Only the foreground moves, and by the clamped amount; super is not called, so the row's
         * item view itself stays in place.
         */
        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            (viewHolder as MyAdsViewModel.AdsAdapter.AdViewHolder).foreground.translationX = clampTranslation(dX)
        }

        /**
         * Applies the same clamped offset in the over-draw pass.
         */
        override fun onChildDrawOver(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder?, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            (viewHolder as MyAdsViewModel.AdsAdapter.AdViewHolder).foreground.translationX = clampTranslation(dX)
        }

    }
}
