/*
 * Runs the shared ad browser limited to one user's ads, with the user taken from navigation
 * arguments in onCreate. It adds a popup menu for reporting that user by email after a
 * confirmation dialog. The search bar and add button stay off because showSearchBar and showFab
 * start false and nothing here changes them. openAddAd does nothing and there is no default
 * navigation target.
 */
package sk.fennorix.dzo.uicontrollers

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavDirections
import gratis.zu.verschenken.R
import app.navigation.AdBrowserUserAdsDirections
import app.navigation.AdBrowserUserAdsFragmentArgs
import sk.fennorix.location.AdUtils

/**
 * Ad browser listing the ads published by one user
 */
class AdBrowserUserAdsFragment : AdBrowserFragment() {
    override fun isSearchAllowed(): Boolean {
        return showSearchBar
    }

    override fun buildNavigationAction(position: Int): NavDirections? {
        // Returns null until model.getIds() holds a value; otherwise it passes the tapped
        // position, every id as an IntArray, the model's title and true.
        return model.getIds().value?.let { ids ->
            AdBrowserUserAdsDirections
                .actionToDetailFragmentWithoutUserAds(position, ids.toIntArray(), model.buildTitle(), true)
        }
    }

    private var showSearchBar: Boolean = false
    private var showFab: Boolean = false

    /**
     * Empty override so this screen never opens the add-ad screen.
     */
    override fun openAddAd() {
        // No ad is added from this screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when the fragment was created without arguments; the same userId
        // and userNameToFilter are reused when reporting.
        val navArgs = AdBrowserUserAdsFragmentArgs.fromBundle(requireArguments())
        model.setUser(
            id = navArgs.userId,
            userName = navArgs.userNameToFilter
        )
    }

    override fun defaultNavigationAction(): NavDirections? = null

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val contextMenuButton = view.findViewById<View>(R.id.context_menu_button)
        contextMenuButton.setOnClickListener(this::onContextMenuClicked)
    }

    override fun isFabEnabled(): Boolean {
        return showFab
    }

    override fun isFilterBarEnabled(): Boolean = true

    private fun showReportDialog() {
        // Only the positive button reports; cancel just closes the dialog.
        AlertDialog.Builder(this.requireContext()).apply {
            setMessage(R.string.report_user_prompt)
            setPositiveButton(R.string.option_report_user) { _, _ -> reportUser() }
            setNegativeButton(R.string.cancel, null)
        }.show()
    }

    private fun reportUser() {
        val appConfiguration = model.segmentConfigurationManager.current
        // Arguments are read again from the bundle instead of being kept from onCreate.
        val navArgs = AdBrowserUserAdsFragmentArgs.fromBundle(this.requireArguments())
        val mailUriString = AdUtils.buildReportUserMailto(
            this.requireContext(),
            appConfiguration.reportAdEmail,
            navArgs.userNameToFilter,
            navArgs.userId
        )
        val mailtoIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(mailUriString)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // When no app handles mailto, reportFallbackContactUrl is opened instead.
        if (mailtoIntent.resolveActivity(this.requireActivity().packageManager) != null) {
            startActivity(mailtoIntent)
        } else {
            AdUtils.openUrl(this.requireActivity(), appConfiguration.reportFallbackContactUrl)
        }
    }

    private fun onContextMenuClicked(itemView: View) {
        val rootView = this.requireView()
        AdUtils.showContextMenu(rootView, itemView, R.layout.fragment_userads_context_menu) { view, menu ->
            view.findViewById<View>(R.id.action_report_user).let { itemView ->
                itemView.setOnClickListener {
                    // The popup is dismissed before the confirmation dialog appears.
                    menu.dismiss()
                    showReportDialog()
                }
            }
        }
    }
}
