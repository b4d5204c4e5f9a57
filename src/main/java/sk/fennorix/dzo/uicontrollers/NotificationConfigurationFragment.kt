/*
 * Lists the saved notification ad filters and lets the user open, add or remove one. The fragment
 * injects the NotificationFilterViewModel, registers itself as its callback, and streams filters
 * from the view model's filter model into the adapter the view model owns. The RecyclerView only
 * displays that adapter. User actions come back through the callback methods: clicks navigate to
 * the filter editor, removals update the adapter, and showConfirmDialog returns a yes or no
 * answer.
 */
package sk.fennorix.dzo.uicontrollers

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import gratis.zu.verschenken.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import app.navigation.NotificationConfigurationDirections
import sk.fennorix.location.AdUtils
import sk.fennorix.location.BaseActivity
import sk.fennorix.location.NavbarView
import sk.fennorix.location.addDisposable
import sk.fennorix.dzo.data.AdFilter
import sk.fennorix.location.getAppComponent
import ad.submit.NotificationFilterViewModel

class NotificationConfigurationFragment : Fragment(R.layout.fragment_notification_configuration),
		NotificationFilterViewModel.NotificationFilterCallbacks {

	/**
	 * Uses a saved-state factory scoped to this fragment, so the view model and its adapter
	 * survive configuration changes.
	 */
	private val viewModel by viewModels<NotificationFilterViewModel> { SavedStateViewModelFactory(requireActivity().application,this) }
	lateinit var recyclerView: RecyclerView

	private val disposables = CompositeDisposable()

	/**
	 * Passing null opens the filter editor with no existing filter to edit.
	 */
	private fun navigateToFilters() {
		findNavController()
				.navigate(NotificationConfigurationDirections.toAdBrowserEditFilter(null))
	}

	override fun onFilterRemoved(position: Int) {
		viewModel.adapter.removeFilter(position)
	}

	/**
	 * Every exit reports exactly once: the positive button gives true, and the negative button or
	 * cancelling the dialog gives false.
	 */
	override fun showConfirmDialog(confirmCallback: (Boolean) -> Unit) {
		AlertDialog.Builder(context!!)
				.setMessage(R.string.prompt_no_more_notifications)
				.setPositiveButton(R.string.yes) { _, _ -> confirmCallback(true) }
				.setNegativeButton(R.string.no) { _, _ -> confirmCallback(false) }
				.setOnCancelListener { confirmCallback(false) }
				.create()
				.show()
	}

	override fun onFilterClicked(position: Int, adFilter: AdFilter) {
		findNavController().navigate(NotificationConfigurationDirections.toAdBrowserEditFilter(adFilter))
	}

	override fun onAddClicked() {
		navigateToFilters()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Injection runs before the view model's adFilterModel is used below.
		requireActivity().application.getAppComponent().injectNotificationFilterViewModel(viewModel)
		viewModel.callback = this

		// The settings refresh runs only on a fresh creation, not when the fragment is restored
		// from saved state.
		if (savedInstanceState == null) {
			viewModel.adFilterModel.onSettingsChanged()
		}

		// Subscribed in onCreate rather than per view, so it lives until onDestroy and keeps
		// updating the adapter even while no view exists.
		disposables.addDisposable(viewModel.adFilterModel.observeFilters()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { viewModel.adapter.setFilters(it) })

	}


	override fun onDestroy() {
		disposables.dispose()
		super.onDestroy()
	}

	override fun onDestroyView() {
		// Detaching the adapter lets the destroyed view be released, because the adapter lives on
		// inside the view model.
		recyclerView.adapter = null
		super.onDestroyView()
	}

	override fun onStart() {
		super.onStart()

		(activity as BaseActivity).supportActionBar?.setTitle(R.string.notifications_text)

	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val navbar = view.findViewById<NavbarView>(R.id.navbar)
		navbar.setTitleText(R.string.notifications_text)
		navbar.setBackButtonClickListener { findNavController().popBackStack() }
		val contextButton = navbar.inflateContextMenu(R.layout.cog_button)
		contextButton.setOnClickListener { AdUtils.openNotificationSettings(it.context) }

		recyclerView = view.findViewById(R.id.recyclerView)
		recyclerView.itemAnimator = DefaultItemAnimator()
		recyclerView.layoutManager = LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)
		recyclerView.adapter = viewModel.adapter
	}
}
