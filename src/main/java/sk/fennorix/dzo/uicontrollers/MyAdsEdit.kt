/*
 * Edits or deletes an existing ad, identified by the id and userId navigation arguments, reusing
 * the AdFormFragment form with the viewModel in edit mode. On a fresh view the fields are
 * prefilled from the ad cached by joomlaApi. viewModel.loadAd runs right away, or once the
 * settings segment is emitted if none is set yet. The floating button validates and submits the
 * changes, and the navbar trash menu confirms and deletes the ad; both leave through navigateBack.
 * The soft-input mode is switched to resize while the view exists and back to pan in onDestroy.
 */
package sk.fennorix.dzo.uicontrollers

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import gratis.zu.verschenken.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import androidx.navigation.fragment.findNavController
import app.navigation.MyAdsEditArgs
import sk.fennorix.location.AdUtils
import sk.fennorix.location.NavbarView
import sk.fennorix.location.addDisposable

class MyAdsEdit : AdFormFragment(R.layout.fragment_my_ads_edit) {

  private lateinit var reservedField: View
  private lateinit var reservedSwitch: Switch

  private var adId: Int = -1
  private var userId: Int = -1

  private var deleteDisposable: Disposable? = null
  private val disposables = CompositeDisposable()

  private fun navigateBack() {
    view?.let {
      AdUtils.hideKeyboard(it)
    }
    try {
      // Throws IllegalStateException when the fragment is detached
      parentFragmentManager
      findNavController().popBackStack()
    } catch (e: IllegalStateException) {
      // Detached fragment: nothing to navigate
    }
  }

  private fun saveChanges() {
    pushFieldsToViewModel()

    if (validateForm()) {
      return
    }

    // submit returns whether the request was started; the progress bar is shown only in that case,
    // and both callbacks hide it again.
    if (viewModel.submit({
        context?.let {
          Toast.makeText(
            it,
            R.string.ad_has_been_modified_toast,
            Toast.LENGTH_SHORT
          ).show()
        }
        navigateBack()
        progressBar!!.visibility = View.GONE
      }, {
        progressBar!!.visibility = View.GONE
      })
    ) {
      progressBar!!.visibility = View.VISIBLE
      progressBar!!.max = 10
      progressBar!!.progress = 5
    }
  }

  private fun showDeleteConfirmation() {
    // The positive button is labelled cancel and does nothing, while the negative button runs the
    // delete; its colour is set on the dialog returned by show().
    AlertDialog.Builder(requireContext())
      .setMessage(R.string.delete_ad_confirmation_text)
      .setPositiveButton(R.string.cancel, null)
      .setNegativeButton(R.string.delete) { dialog: DialogInterface?, which: Int ->
        deleteDisposable = viewModel.joomlaApi.deleteAd(adId)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({ this.navigateBack() }) { error: Throwable? ->
            context?.let {
              AlertDialog.Builder(it)
                .setTitle(R.string.error)
                .setMessage(R.string.unable_to_delete_ad)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            }
          }
      }.show()
      .getButton(AlertDialog.BUTTON_NEGATIVE)
      .setTextColor(ContextCompat.getColor(requireContext(), R.color.delete_color))
  }


  override fun onCloseRequested() {
    navigateBack()
  }



  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    formReady = true
    viewModel.setEditMode(true)

    // requireArguments throws when the fragment was opened without arguments, and the -1 defaults
    // hold only until this line runs.
    val args = MyAdsEditArgs.fromBundle(requireArguments())
    adId = args.id
    userId = args.userId
  }

  override fun onDestroy() {
    disposables.dispose()
    // Restores the pan mode that onViewCreated replaced with resize.
    activity!!.window
      .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    super.onDestroy()
  }

  override fun onDestroyView() {
    // The delete request is dropped together with the view, so its callbacks cannot navigate or
    // show a dialog after the view is gone.
    deleteDisposable?.dispose()
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    activity!!.window
      .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

    val navbar = view.findViewById<NavbarView>(R.id.navbar)
    navbar.setBackButtonClickListener {
      if (!handlesBack()) {
        onCloseRequested()
      }
    }
    navbar.setTitleText(R.string.ad_edit_text)
    navbar.setContextMenuClickListener { showDeleteConfirmation() }
    navbar.setContextMenuIcon(R.drawable.ic_trash, android.R.color.white)
    navbar.setContextMenuButtonVisibility(View.VISIBLE)

    val fab = view.findViewById<View>(R.id.fab)
    fab.setOnClickListener { saveChanges() }

    reservedField = view.findViewById(R.id.reserved_field)
    reservedField.visibility = View.VISIBLE
    reservedSwitch = view.findViewById(R.id.reserved_switch)
    // The switch and the LiveData form a loop: a toggle sets reserved, and its observer writes the
    // same value back. That write does not fire the listener again, because the checked state is
    // unchanged.
    reservedSwitch.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
      viewModel.setReserved(isChecked)
    }
    viewModel.reserved.observe(viewLifecycleOwner) {
      reservedSwitch.isChecked = it
    }

    // Runs only on a fresh view; after a state restore the ad is neither reloaded nor prefilled.
    if (savedInstanceState == null) {
      if (viewModel.settings.segment == null) {
        addDisposable(disposables, viewModel.settings.segmentObservable
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({ viewModel.loadAd(adId) }))
      } else {
        viewModel.loadAd(adId)
      }

      // The cached copy, if any, fills the fields at once; when it is null the fields are left
      // untouched here.
      val ad = viewModel.joomlaApi.getCachedAd(userId, adId)
      ad?.let {
        titleEditText.setText(it.title)
        descriptionEditText.setText(it.description)
        deliveryAddressEditText.setText(it.locationAddress)
        selectCategory(it.category)
        contactInfoEmail.setText(it.email)
        contactInfoName.setText(it.userName)
        contactInfoPhone.setText(it.phone)
        it.reserved?.let { reserved ->
          reservedSwitch.isChecked = reserved
        }
      }
    }
  }
}
