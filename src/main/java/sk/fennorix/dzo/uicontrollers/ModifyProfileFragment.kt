/*
 * Lets the user edit their profile name and phone and change their password. The nested ViewModel
 * keeps name, email, phone and user id in a SavedStateHandle, so the values survive recreation.
 * The fragment observes those keys to fill its text fields, and writes the fields back on pause
 * and before saving. On start the ViewModel fetches the profile from JoomlaApi only while name or
 * email is empty, and stores the returned id. updateProfile and changePassword both need that id
 * before sending anything, and they report results on the main thread through callbacks that show
 * toasts or dialogs.
 */
package sk.fennorix.dzo.uicontrollers

import android.accounts.AccountManager
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import app.joomla.JoomlaApi
import com.google.android.material.textfield.TextInputEditText
import gratis.zu.verschenken.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import androidx.navigation.fragment.findNavController
import sk.fennorix.location.AdUtils
import sk.fennorix.location.BaseActivity
import sk.fennorix.location.NavbarView
import sk.fennorix.location.getAppComponent

class ModifyProfileFragment : Fragment(R.layout.fragment_modify_profile) {

    /**
     * The factory gets this fragment as the saved-state owner, so the handle is restored together
     * with the fragment. The lazy delegate is first read in onCreate, after the fragment is
     * attached, which keeps activity!! from throwing.
     */
    val viewModel: ProfileViewModel by viewModels { SavedStateViewModelFactory(this.activity!!.application, this) }
    lateinit var nameEditText: TextInputEditText
    lateinit var emailEditText: TextInputEditText
    lateinit var phoneEditText: TextInputEditText
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // joomlaApi is a lateinit field filled by this injection, so it must happen before
        // loadProfile in onStart or any other API call reads it.
        activity!!.application.getAppComponent().injectModifyProfile(viewModel)
    }

    class ProfileViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {
        lateinit var joomlaApi: JoomlaApi
        private var updateSubscription: Disposable? = null
        private var refreshSubscription: Disposable? = null
        private fun getUserIdLiveData(): LiveData<String> {
            return savedStateHandle.getLiveData("myUserId")
        }

        fun loadProfile() {
           // Skips the fetch when both name and email are already held. After a rotation, for
           // example, the handle still has them and the user's edits are kept.
           if(getNameLiveData().value.isNullOrEmpty() || getEmailLiveData().value.isNullOrEmpty()) {
               // Drops any pending fetch, so two overlapping starts cannot both write into the
               // handle.
               refreshSubscription?.dispose()
               refreshSubscription = joomlaApi.getUserInfo(-1)
                   .observeOn(AndroidSchedulers.mainThread()).subscribe({ profile ->
                       profile.name?.run { if (getNameLiveData().value.isNullOrEmpty()) setName(this) }
                       // Server values only fill keys that are still empty. A name saved from the
                       // field in onPause therefore survives a refetch caused by a missing email.
                       profile.email?.run { if (getEmailLiveData().value.isNullOrEmpty()) saveEmail(this) }
                       profile.phone?.run { if (getPhoneLiveData().value.isNullOrEmpty()) setPhone(this) }
                       // The id is overwritten on every successful fetch, unlike the other keys.
                       // If the fetch fails, the id stays unset and later updates return early.
                       profile.id?.run { setUserId(this) }
                   }, { throwable: Throwable -> })
           }
        }
        
        /**
         * Returns without calling either callback when phone, name or user id is absent. Email is
         * not sent; only name and phone change.
         */
        fun updateProfile(successCallback: () -> Unit, failCallback: () -> Unit) {
            val phone = getPhoneLiveData().value ?: return
            val name = getNameLiveData().value ?: return
            val userId = getUserIdLiveData().value ?: return

            updateSubscription = joomlaApi.changeUserDetails(userId, name, phone)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        successCallback()
                    }, {
                        failCallback()
                    })
        }

        /**
         * Invalid passwords are reported through errorCb before any request, in the same way as a
         * network failure. Without a user id, neither callback runs.
         */
        fun changePassword(newPassword: String, cb: () -> Unit, errorCb: () -> Unit) {
            val userId = getUserIdLiveData().value ?: return
            if (!AdUtils.instance.isValidPassword(newPassword)) {
                errorCb()
                return
            }

            joomlaApi.changeUserPassword(userId, newPassword)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    cb()
                }, {
                    errorCb()
                })
        }

        /**
         * Every call returns LiveData tied to the same key, so the values written by set are what
         * observers and the checks here read.
         */
        fun getNameLiveData(): LiveData<String> {
            return savedStateHandle.getLiveData("name")
        }

        fun getEmailLiveData(): LiveData<String> {
            return savedStateHandle.getLiveData("email")
        }

        fun getPhoneLiveData(): LiveData<String> {
            return savedStateHandle.getLiveData("phone")
        }

        fun setUserId(userId: String) {
            savedStateHandle.set("myUserId", userId)
        }

        fun setName(name: String) {
            savedStateHandle.set("name", name)
        }

        /**
         * Email is written only from the fetched profile; the fragment never copies the email
         * field back.
         */
        private fun saveEmail(email: String) {
            savedStateHandle.set("email", email)

        }

        fun setPhone(phone: String) {
            savedStateHandle.set("phone", phone)
        }
    }

    private fun saveProfile() {
        saveFieldsToViewModel()
        // saveFieldsToViewModel stores "" for a blank field, so a blank name marks the field as an
        // error and no request is sent.
        if (viewModel.getNameLiveData().value.isNullOrEmpty()) {
            AdUtils.instance.setErrorColor(nameEditText, true)
            return
        }

        viewModel.updateProfile(
                {
                    // If the fragment has lost its context by the time the response arrives, no
                    // toast, keyboard hiding or navigation happens.
                    context?.let {
                        Toast.makeText(it, it.getString(R.string.account_has_been_updated), Toast.LENGTH_SHORT).show()
                        view?.let { fragmentView -> AdUtils.instance.hideKeyboard(fragmentView) }
                        findNavController().popBackStack()
                    }
                },
                {
                    // Any error from changeUserDetails shows the same network error dialog.
                    context?.let {
                        AlertDialog.Builder(it)
                                .setTitle(R.string.error)
                                .setNegativeButton(android.R.string.ok, null)
                                .setMessage(R.string.network_error_text)
                                .show()
                    }
                })

    }

    private fun updateNameField(name: String?) {
        nameEditText.setText(name)
    }

    private fun updateEmailField(email: String?) {
        emailEditText.setText(email)
    }
   
    private fun updatePhoneField(phone: String?) {
        phoneEditText.setText(phone)
    }

    override fun onPause() {
        // Stores the typed name and phone in the handle so they are restored after recreation and
        // are not replaced by loadProfile.
        saveFieldsToViewModel()
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, but it only reaches the network while name or email is empty.
        viewModel.loadProfile()//Updates viewModels data
        (activity as BaseActivity).supportActionBar?.setTitle(R.string.option_send_email)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navbar = view.findViewById<NavbarView>(R.id.navbar)
        navbar.setBackButtonClickListener {
            AdUtils.instance.hideKeyboard(view)
            findNavController().popBackStack()
            }
        navbar.setTitleText(R.string.modify_account)
        
        nameEditText = view.findViewById(R.id.name)
        emailEditText = view.findViewById(R.id.email)
        phoneEditText = view.findViewById(R.id.phone)
        
        // Observing with viewLifecycleOwner re-delivers the stored values into the new views after
        // a configuration change. Each setName from saveFieldsToViewModel also echoes back through
        // this observer.
        viewModel.getNameLiveData().observe(viewLifecycleOwner) { updateNameField(it) }

        viewModel.getEmailLiveData().observe(viewLifecycleOwner) { updateEmailField(it) }
        viewModel.getPhoneLiveData().observe(viewLifecycleOwner) { updatePhoneField(it) }

        val fab = view.findViewById<View>(R.id.fab)
        fab.setOnClickListener { it -> //saves edittext data into viewModel and calls functions to commit
            onFabClick(it) }
        val changePasswordButton = view.findViewById<View>(R.id.password_button)
        changePasswordButton.setOnClickListener { onPasswordButtonClick() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onFabClick(view: View) {
        saveProfile()
    }
    
    private fun onPasswordButtonClick() {
        // The dialog only opens once an email has been loaded, which normally means the profile
        // fetch succeeded and the id is set.
        if (viewModel.getEmailLiveData().value != null) {
            showChangePasswordDialog()
        }
    }

    private fun saveFieldsToViewModel() {
        // A null text becomes "", which is the value the empty-name check in saveProfile rejects.
        viewModel.setName(nameEditText.text?.toString() ?: "")
        viewModel.setPhone(phoneEditText.text?.toString() ?: "")
    }

    private fun showChangePasswordDialog() {
        AlertDialog.Builder(context!!)
            .setView(R.layout.dialog_modify_password)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.change_password) { dialog, which ->
                onPasswordDialogConfirm(dialog, which)
            }
            .show()

    }

    private fun onPasswordDialogConfirm(dialog: DialogInterface, id: Int) {
        // The field lives in the dialog's own inflated layout, so it is looked up on the dialog.
        // !! throws if that layout lacks the id.
        val newPassword = ((dialog as AlertDialog).findViewById<TextInputEditText>(R.id.password)!!).text.toString()

        // The application is captured before the async call, so the success callback does not need
        // the fragment to still be attached.
        val application = activity!!.application
        viewModel.changePassword(newPassword, {
            val accountManager = AccountManager.get(application)
            val accountSettings = application.getAppComponent().provideSegmentConfigStore().current
            // !! throws inside the success callback if no account name is stored.
            val userSession = application.getAppComponent().provideAccountNameProvider().getAccountName()!!

            // After the server accepts the new password, the account manager, account name,
            // current config and new password are handed to AdUtils.updatePassword.
            AdUtils.instance.updatePassword(
                accountManager,
                userSession,
                accountSettings,
                newPassword)

            // Toasts use the dialog's context rather than the fragment's.
            Toast.makeText(dialog.context, R.string.password_has_been_changed, Toast.LENGTH_LONG).show()
        }, {
            Toast.makeText(dialog.context, R.string.password_has_not_been_changed, Toast.LENGTH_LONG).show()
        })

        
        
    }

}
