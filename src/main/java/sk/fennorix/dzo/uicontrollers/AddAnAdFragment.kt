/*
 * Hosts the form for creating a new ad on top of AdFormFragment and reports success or cancel to
 * the host activity, which must implement AdFragmentListener. A submit tap hides the keyboard,
 * copies the fields into the shared viewModel and validates them. With no logged-in account it
 * starts the account-adding flow and sets pendingSubmit; otherwise it calls viewModel.submit. When
 * the settings segment is emitted, contact info is loaded and fills only the contact fields that
 * are still blank, and the category dialog opens if no category is chosen.
 */
package sk.fennorix.dzo.uicontrollers

import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import gratis.zu.verschenken.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import sk.fennorix.location.AdUtils
import sk.fennorix.location.addDisposable

class AddAnAdFragment : AdFormFragment(R.layout.fragment_add_an_ad) {

  interface AdFragmentListener {
    fun onSuccess()

    fun onCancel()
  }


  private lateinit var submitButton: View

  private var pendingSubmit = false

  private val disposables = CompositeDisposable()

  private var listener: AdFragmentListener? = null


  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The cast throws ClassCastException when the host activity does not implement
    // AdFragmentListener.
    listener = context as AdFragmentListener

  }



  override fun onCloseRequested() {
    listener?.onCancel()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onDestroy() {
    disposables.dispose()
    super.onDestroy()
  }

  override fun onDestroyView() {
    // clear() keeps the container usable for a recreated view, while onDestroy disposes it for
    // good.
    disposables.clear()
    super.onDestroyView()
  }

  override fun onResume() {
    super.onResume()

    // Returning from the login flow started by attemptSubmit()
    if (pendingSubmit) {
      pendingSubmit = false
      // Only contact info is reloaded after the account flow; the submit itself is not started
      // again here.
      viewModel.loadContactInfo()
    }
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    submitButton = view.findViewById<View>(R.id.submit)
    submitButton.setOnClickListener {
      attemptSubmit()
    }

    val cancelButton = view.findViewById<View>(R.id.cancel_button)
    cancelButton.setOnClickListener {
      if (!handlesBack()) {
        AdUtils.hideKeyboard(it)
        listener?.onCancel()
      }
    }

    // Prefill empty contact fields from the profile
    viewModel.contactInfo.observe(viewLifecycleOwner) {
      // Each field is written only while blank, so text the user already typed survives a later
      // profile reload.
      if (viewModel.adEmail.value.isNullOrBlank()) {
        if (!it.email.isNullOrBlank()) {
          viewModel.setAdEmail(it.email)
        }
      }
      if (viewModel.adUserName.value.isNullOrBlank()) {
        if (!it.name.isNullOrBlank()) {
          viewModel.setAdUserName(it.name)
        }
      }
      if (viewModel.adPhone.value.isNullOrBlank()) {
        if (!it.phone.isNullOrBlank()) {
          viewModel.setAdPhone(it.phone)
        }
      }
    }

    addDisposable(disposables, viewModel.settings.segmentObservable
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
       viewModel.loadContactInfo()
        if (viewModel.selectedCategory.value == null) {
          showCategoryDialog()
        }
      }))

    super.onViewCreated(view, savedInstanceState)
  }

  private fun submitAd() {
    progressBar?.visibility = View.VISIBLE
    progressBar?.max = 10
    // Progress 5 of a max of 10 shows a half-filled bar as a busy state.
    progressBar?.progress = 5

    // The success callback reaches the fragment through a weak reference, so a pending request
    // does not keep it strongly reachable.
    val weakThis = WeakReference(this)
    viewModel.submit({
      progressBar?.visibility = View.INVISIBLE
      weakThis.get()?.notifySuccess()
    }, {
      progressBar?.visibility = View.INVISIBLE
      AlertDialog.Builder(context!!)
        .setTitle(R.string.error)
        .setMessage(R.string.unable_to_submit_ad)
        .setPositiveButton(android.R.string.ok, null)
        .show()
    })
  }

  private fun getAccountManager(): AccountManager {
    return AccountManager.get(context)
  }

  private fun attemptSubmit() {
    val view = view!!
    AdUtils.hideKeyboard(view)

    pushFieldsToViewModel()

    // A true result from validateForm stops the submit.
    if (validateForm()) {
      return
    }

    if (viewModel.loggedInUserProvider.getAccountName() == null) {
      // Read in onResume, which reloads contact info once the user comes back from the account
      // flow.
      pendingSubmit = true

      val accountManager = getAccountManager()
      val hostActivity = activity!!
      val accountName = viewModel.loggedInUserProvider.getAccountName()
      val reason = getString(R.string.login_reason_ad)
      AdUtils.addAccount(accountManager, hostActivity, accountName, reason)
    } else {
      submitAd()
    }
  }

  fun notifySuccess() {
    listener?.onSuccess()
  }
}
