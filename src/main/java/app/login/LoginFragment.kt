/*
 * Shows a login form whose entered username and password go to an owner-supplied callback, and
 * offers a stored password-based account for reuse or removal. The owner must set the segment
 * store and the three callbacks before the view is created or any button is tapped, because they
 * are lateinit and are read without checks. When the view is created, AccountManager is queried
 * for accounts of the current segment's type, and the first one marked as a password login gets
 * the existing-account row. Removal picks the removeAccount overload by API level, and on success
 * the row is hidden on the UI thread.
 */
package app.login

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerFuture
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import accounts.AccountUtils as AccountTypes
import app.segments.SegmentConfigStore
import com.google.android.material.textfield.TextInputEditText
import gratis.zu.verschenken.R

class LoginFragment : Fragment(R.layout.activity_login_form) {
    /**
     * Read in onViewCreated and when the forgotten-password link is tapped, so setSegmentManager
     * has to run before either.
     */
    private lateinit var segmentManager: SegmentConfigStore

    /**
     * Gets this fragment plus the raw field text; nothing here trims or validates it, so either
     * string may be empty.
     */
    lateinit var loginCb: (LoginFragment, String, String) -> Unit
    lateinit var closeCb: (LoginFragment) -> Unit
    /**
     * Invoked with the account found in onViewCreated when its button is tapped.
     */
    lateinit var existingUserCb: (Account) -> Unit

    private lateinit var usernameEditText:        TextInputEditText
    private lateinit var passwordEditText:        TextInputEditText
    private lateinit var existingLoggedInUserText:   TextView
    private lateinit var existingLoggedInUserLayout: View
    private lateinit var existingLoggedInUserButton: View
    private lateinit var existingLoggedInUserDelete: View
    private lateinit var forgottenPasswordLayout:  View

    fun setSegmentManager(segmentConfigurationManager: SegmentConfigStore) {
        segmentManager = segmentConfigurationManager
    }

    /**
     * Works only after onViewCreated has assigned usernameEditText; calling it earlier throws.
     */
    fun setUsername(email: String) {
        usernameEditText.setText(email)
    }

    /**
     * Posting to the UI thread lets background code call this; if the fragment has no activity, no
     * dialog is shown.
     */
    fun showErrorDialog() {
        activity?.runOnUiThread(Runnable { this.buildErrorDialog() })
    }

    private fun buildErrorDialog() {
        // Throws if the fragment is detached by the time the posted runnable runs.
        val context = context!!
        AlertDialog
            .Builder(context)
            .setTitle(R.string.login_error_title)
            .setMessage(R.string.login_error_message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        forgottenPasswordLayout  = view.findViewById(R.id.forgotten_password_layout)
        usernameEditText         = view.findViewById(R.id.username)
        passwordEditText         = view.findViewById(R.id.password)
        existingLoggedInUserText   = view.findViewById(R.id.existing_account_name)
        existingLoggedInUserLayout = view.findViewById(R.id.existing_account_layout)
        existingLoggedInUserButton = view.findViewById(R.id.existing_account_button)
        existingLoggedInUserDelete = view.findViewById(R.id.delete_account_button)

        // See if there is an existing user we can use
        val accountManager = AccountManager.get(context)
        // The account type comes from the current segment's joomlaAuthServer, so accounts stored
        // for other segments are not offered.
        val accounts       = accountManager.getAccountsByType(
            AccountTypes.accountType(segmentManager.current.joomlaAuthServer)
        )

        // Only the first account whose "method" data is "password" is used; with none, the row
        // keeps its layout-defined visibility and its buttons get no listeners.
        var existingUser: Account? = null
        for(account in accounts) {
            if(accountManager.getUserData(account, "method") == "password") {
                existingUser = account
                break
            }
        }

        if(existingUser != null) {
            existingLoggedInUserText.text = existingUser.name
            existingLoggedInUserLayout.visibility = View.VISIBLE
            // The nullable var is copied into a val so the click lambdas capture a non-null
            // Account.
            val account = existingUser
            existingLoggedInUserDelete.setOnClickListener {
                onDeleteAccountClicked(accountManager, account, it)
            }
            existingLoggedInUserButton.setOnClickListener {
                onExistingAccountClicked(account, it)
            }
        }

        forgottenPasswordLayout
            .setOnClickListener {
                onForgottenPasswordClicked(it)
            }

        view.findViewById<View>(R.id.button_cancel)
            .setOnClickListener {
                onCloseClicked(it)
            }

        view.findViewById<View>(R.id.button_login)
            .setOnClickListener {
                onLoginClicked(it)
            }

        super.onViewCreated(view, savedInstanceState)
    }

    private fun onLoginClicked(view: View) {
        val username = usernameEditText.text.toString()
        val password = passwordEditText.text.toString()
        // Focus is dropped from both fields before the callback hands over control.
        passwordEditText.clearFocus()
        usernameEditText.clearFocus()
        loginCb(this, username, password)
    }

    private fun onDeleteAccountClicked(accountManager: AccountManager, account: Account, view: View) {
        removeExistingAccount(accountManager, account)
    }

    private fun onExistingAccountClicked(account: Account, view: View) {
        existingUserCb(account)
    }

    private fun onForgottenPasswordClicked(view: View) {
        val webpage = Uri.parse(segmentManager.current.resetPasswordUrl)
        val webIntent = Intent(Intent.ACTION_VIEW, webpage)
        // NEW_TASK lets the browser open as its own task rather than inside this app's back stack.
        webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity?.startActivity(webIntent)
    }

    private fun onCloseClicked(view: View) {
        closeCb(this)
    }

    private fun removeExistingAccount(accountManager: AccountManager, account: Account) {
        // Below API 22 only the deprecated overload exists, and its future yields a Boolean; from
        // 22 on, the overload takes the activity and yields a Bundle. A null handler delivers
        // either callback on the main thread.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            @Suppress("DEPRECATION")
            accountManager.removeAccount(account,
                { result ->
                    this.onAccountRemoved(result)
                }, null)
        } else {
            accountManager.removeAccount(account, activity,
                { result ->
                    this.onAccountRemovedApi22(result)
                }, null)
        }
    }

    private fun onAccountRemovedApi22(future: AccountManagerFuture<Bundle>) {
        // With a null handler the callback runs on the main thread; a removal that was cancelled
        // or failed, for which result throws, is logged like a refused one.
        val bundle = try { future.result } catch (e: Exception) { Bundle() }
        // A missing KEY_BOOLEAN_RESULT reads as false, so the empty Bundle from a failed result
        // counts as not removed.
        if (!bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
            Log.e("LoginForm", "Unable to remove account")
        } else {
            // If the activity is gone, the row simply stays visible.
            activity?.runOnUiThread {
                this.hideAccountLayout()
            }
        }
    }

    private fun hideAccountLayout() {
        existingLoggedInUserLayout.visibility = View.GONE
    }

    private fun onAccountRemoved(future: AccountManagerFuture<Boolean>) {
        // A cancelled or failed removal makes result throw and is treated like a refusal.
        val removed = try { future.result } catch (e: Exception) { false }
        if (!removed) {
            Log.e("LoginForm", "Unable to remove account")
        } else {
            activity?.runOnUiThread {
                this.hideExistingAccountLayout()
            }
        }
    }

    private fun hideExistingAccountLayout() {
        existingLoggedInUserLayout.visibility = View.GONE
    }

    companion object
}
