/*
 * Registration form screen that hands its input to the host through two callbacks. After
 * onViewCreated finds the four text fields, a tap on register passes a RegistrationInfo built from
 * them to registerCb, and the close button calls closeCb with false. The host reports the outcome
 * back through showError, which tints the faulty field red and opens an error dialog; the
 * email-taken dialog can also call closeCb with true. Both callbacks are lateinit, so the host
 * must set them before either button is tapped.
 */
package sk.fennorix.dzo.joomla_api.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import gratis.zu.verschenken.R
import network.models.RegistrationInfo
import app.text.EditTextTinter

@SuppressLint("ValidFragment")
class RegistrationFragment : Fragment(
    R.layout.fragment_registration
) {
    lateinit var registerCb: (RegistrationFragment, RegistrationInfo) -> Unit

    /**
     * The Boolean is false when closing from the close button and true when the user chooses to
     * register anyway after the email-taken message.
     */
    lateinit var closeCb: (RegistrationFragment, Boolean) -> Unit

    private lateinit var usernameEditText: TextInputEditText

    private lateinit var passwordEditText: TextInputEditText

    private lateinit var nameEditText: TextInputEditText

    private lateinit var phoneEditText: TextInputEditText

    /**
     * Reads the email field, so it works only after onViewCreated has assigned it.
     */
    val username: String
        get() = usernameEditText.text.toString()

    private fun collectInput(): RegistrationInfo {
        val name = nameEditText.text.toString()
        val email = usernameEditText.text.toString()
        val password = passwordEditText.text.toString()
        val phone = phoneEditText.text.toString()
        // The username field supplies the email, and the constructor order is email, password,
        // name, phone.
        return RegistrationInfo(email, password, name, phone)
    }

    private fun showEmailTakenDialog() {
        // context!! throws if the fragment is not attached when the dialog is requested.
        AlertDialog.Builder(context!!)
            .setTitle(R.string.error)
            .setMessage(getString(R.string.email_taken))
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.register_anyway) { _, _ ->
                closeCb.invoke(
                    this,
                    true
                )
            }
            .show()
    }

    private fun showErrorDialog(message: String) {
        AlertDialog.Builder(context!!)
            .setTitle(R.string.error)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun showError(
        error: RegistrationError
    ) {
        // Posting to the UI thread lets callers report from a background thread; with no activity
        // attached, nothing is shown.
        activity?.runOnUiThread {
            when (error) {
                RegistrationError.NO_ERROR -> {}
                RegistrationError.NAME -> {
                    EditTextTinter.applyTint(nameEditText, true, R.color.error)
                    showErrorDialog(
                        getString(R.string.not_supported_name_format)
                    )
                }
                RegistrationError.EMAIL_FORMAT -> {
                    EditTextTinter.applyTint(usernameEditText, true, R.color.error)
                    showErrorDialog(
                        getString(R.string.not_supported_email_format)
                    )
                }
                RegistrationError.EMAIL_NOT_AVAILABLE -> {
                    EditTextTinter.applyTint(usernameEditText, true, R.color.error)
                    showEmailTakenDialog()
                }
                // Both cases show the same network message and mark the email field.
                RegistrationError.EMAIL_UNABLE_TO_CHECK,
                RegistrationError.NETWORK_ERROR -> {
                    EditTextTinter.applyTint(usernameEditText, true, R.color.error)
                    showErrorDialog(
                        getString(R.string.network_error_text)
                    )
                }
                RegistrationError.PASSWORD_INCORRECT -> {
                    EditTextTinter.applyTint(passwordEditText, true, R.color.error)
                    showErrorDialog(
                        getString(
                            R.string.not_supported_password_format,
                            6
                        )
                    )
                }
            }
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        view.findViewById<View>(R.id.close).setOnClickListener {
            closeCb.invoke(
                this,
                false
            )
        }

        usernameEditText = view.findViewById(R.id.username)

        phoneEditText = view.findViewById(R.id.phone)

        nameEditText = view.findViewById(R.id.name)

        passwordEditText = view.findViewById(R.id.password)

        // Input is read at tap time, so the callback gets the field contents as they are at that
        // moment.
        view.findViewById<View>(R.id.register).setOnClickListener { _ ->
            registerCb.invoke(
                this,
                collectInput()
            )
        }

        // The base implementation is called only after the listeners and fields are set up.
        super.onViewCreated(
            view,
            savedInstanceState
        )
    }

    enum class RegistrationError {
        NO_ERROR,
        NAME,
        EMAIL_FORMAT,
        EMAIL_NOT_AVAILABLE,
        EMAIL_UNABLE_TO_CHECK,
        PASSWORD_INCORRECT,
        NETWORK_ERROR;
    }
}
