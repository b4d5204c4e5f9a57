/*
 * Shows a terms dialog that cannot be cancelled and needs two presses of the accept button. The
 * first press ticks the checkbox. The checkbox listener then switches the button label, and a
 * second press runs doOnDismiss and closes the dialog. Tapping the checkbox text opens the privacy
 * policy in a web view. The button listener is attached only after show, because the button exists
 * only then.
 */
package app.navigation

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import gratis.zu.verschenken.R

import sk.fennorix.location.AdUtils

object TosDialog {

    private fun openPrivacyPolicy(activity: Activity, privacyPolicyUrl: String, view: View) {
        // The web view is titled with the privacy-rules string.
        AdUtils.openWebView(activity, privacyPolicyUrl,
                activity.getString(R.string.privacy_rules_text))
    }

    /**
     * doOnDismiss runs before dismiss, so the callback fires while the dialog is still showing.
     */
    private fun onAcceptClicked(box: CheckBox,
                                doOnDismiss: () -> Unit, dialog: AlertDialog, view: View) {

        if (!box.isChecked) {
            // Not ticked yet: tick the checkbox instead of accepting
            box.isChecked = true
        } else {
            // We are final; just continue.
            doOnDismiss()
            dialog.dismiss()
        }
    }

    /**
     * The label tells the user whether the next press ticks the box or finally accepts.
     */
    private fun updateAcceptButtonText(button: Button, checkBox: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            button.setText(R.string.tos_accept_final_button)
        } else {
            button.setText(R.string.tos_accept_button)
        }
    }


    fun showTermsDialog(activity: Activity, privacyPolicyUrl: String,
                        doOnDismiss: () -> Unit) {

        val view = activity.layoutInflater.inflate(R.layout.dialog_tos, null)

        val textView = view.findViewById<TextView>(R.id.tos_body)
        // The fixed app name is substituted into the tos_body format string.
        textView.text = view.context.getString(R.string.tos_body, "Gratis zu verschenken")

        val checkboxText = view.findViewById<TextView>(R.id.checkbox_text)

        // Making the privacy policy link clickable
        checkboxText.setOnClickListener { view -> openPrivacyPolicy(activity, privacyPolicyUrl, view) }
        // The added spaces separate the link from the surrounding parts. The span offsets count
        // them: with a 10-character part1 and a 14-character link, both spans cover 10 to 24.
        val part1 = activity.getString(R.string.tos_checkbox_text_part1) + " "
        val link = activity.getString(R.string.tos_checkbox_text_link)
        val part2 = " " + activity.getString(R.string.tos_checkbox_text_part2)
        val spannableStr = SpannableString(part1 + link + part2)
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at its edges.
        spannableStr.setSpan(StyleSpan(Typeface.BOLD), part1.length, part1.length + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStr.setSpan(UnderlineSpan(), part1.length, part1.length + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        checkboxText.text = spannableStr
        val box = view.findViewById<CheckBox>(R.id.checkbox)

        // A null listener is set here because AlertDialog's built-in click handling would dismiss
        // on the first press. The real listener is attached to the button after show.
        val dialog = AlertDialog.Builder(activity)
                .setPositiveButton(R.string.tos_accept_button, null)
                .setView(view)
                .create()

        // With cancelling off, neither the back key nor an outside touch can close the dialog, so
        // accepting is the only way out.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // getButton returns the button only once the dialog is shown, which is why this comes
        // after show.
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener { view -> onAcceptClicked(box, doOnDismiss, dialog, view) }
        // Ticking the box from onAcceptClicked also fires this listener, so the label changes on
        // the first press too.
        box.setOnCheckedChangeListener { checkBox, isChecked -> updateAcceptButtonText(button, checkBox, isChecked) }
    }
}
