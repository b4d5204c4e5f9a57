/*
 * Shows the about screen, built from a nav bar and two buttons. The nav bar has back, share and a
 * popup menu with terms and privacy links. The buttons report by email or request a store review.
 * A version label is tagged by map flavour. Dependencies are injected before anything reads them,
 * and every URL is read from segmentConfigurationManager.current when its click happens.
 */
package sk.fennorix.dzo.uicontrollers

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import gratis.zu.verschenken.R
import javax.inject.Inject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import app.ratedialog.ReviewRequester
import app.segments.SegmentConfigStore
import sk.fennorix.location.AdUtils
import sk.fennorix.location.NavbarView
import sk.fennorix.location.buildSupportMailUri
import sk.fennorix.dzo.data.MapLayoutProvider
import sk.fennorix.location.getAppComponent

class AboutFragment : Fragment(R.layout.fragment_about) {
    @Inject
    internal lateinit var segmentConfigurationManager: SegmentConfigStore

    @Inject
    internal lateinit var rateService: ReviewRequester

    @Inject
    internal lateinit var mobileServicesConfiguration: MapLayoutProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so the lateinit fields are set by the time
        // onViewCreated reads mobileServicesConfiguration; activity!! throws if the fragment is
        // not attached.
        this.activity!!.application.getAppComponent()
            .injectAboutFragment(fragment = this)
        super.onCreate(savedInstanceState)
    }

    /**
     * Only the latest subscription is kept, and onDestroy disposes it. An earlier tap's
     * subscription is overwritten.
     */
    private var rateSubscription: Disposable? = null

    override fun onDestroy() {
        super.onDestroy()
        // Disposal is tied to the fragment's destroy, not its view's, so a review result can still
        // arrive after the view is gone.
        rateSubscription?.dispose()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navbar: NavbarView = view.findViewById(R.id.navbar)
        navbar.setBackButtonClickListener {
            findNavController().popBackStack()
        }
        navbar.setTitleText(R.string.about_app_text)
        // The share layout goes into the nav bar's context-menu slot and shares appShareUrl; the
        // separate context-menu button opens the popup.
        val contextMenuView = navbar.inflateContextMenu(R.layout.share_button)
        contextMenuView.setOnClickListener(this::onShareClick)
        navbar.setContextMenuLayoutVisibility(View.VISIBLE)
        navbar.setContextMenuButtonVisibility(View.VISIBLE)
        navbar.setContextMenuClickListener {
            showContextMenu(it)
        }

        val reportButton: View = view.findViewById(R.id.action_report)
        reportButton.setOnClickListener(this::onReportClick)

        val rateButton: View = view.findViewById(R.id.action_rate)
        rateButton.setOnClickListener(this::onRateClick)

        // As an expression this when must cover every MapType, so adding a type fails to compile
        // until it gets a letter here.
        val flavor = when(mobileServicesConfiguration.type) {
            MapLayoutProvider.MapType.GMS -> "G"
            MapLayoutProvider.MapType.HMS -> "H"
        }
        val versionLabel: TextView = view.findViewById(R.id.version_textview)
        // The version number is a fixed literal; a GMS build shows "3.629.629 (G)" formatted into
        // R.string.version.
        versionLabel.text = getString(R.string.version, "3.629.629 ($flavor)")
    }

    private fun showContextMenu(parentView: View) {
        val rootView = this.view!!
        // Each item reads its URL only when tapped and dismisses the popup after opening the web
        // view.
        AdUtils.showContextMenu(rootView, parentView, R.layout.fragment_about_context_menu) { view, menu ->
            view.findViewById<View>(R.id.terms_and_conditions).let { itemView ->
                itemView.setOnClickListener {
                    val url = segmentConfigurationManager.current.termsOfServiceUrl
                    AdUtils.openWebView(this.activity!!, url, getString(R.string.terms_and_conditions))
                    menu.dismiss()
                }
            }
            view.findViewById<View>(R.id.privacy_policy).let { itemView ->
                itemView.setOnClickListener {
                    val url = segmentConfigurationManager.current.privacyPolicyUrl
                    AdUtils.openWebView(this.activity!!, url, getString(R.string.privacy_rules_text))
                    menu.dismiss()
                }
            }
        }
    }

    private fun onShareClick(view: View) {
        val url = this.segmentConfigurationManager.current.appShareUrl
        AdUtils.shareText(this.activity!!, url)
    }

    private fun onReportClick(view: View) {
        val segmentManager = this.segmentConfigurationManager
        val appConfiguration = segmentManager.current
        val mailUriString = buildSupportMailUri(appConfiguration)
        val mailtoIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(mailUriString)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A null resolveActivity means no installed app takes mailto links, so the fallback
        // contact URL is opened instead.
        if (mailtoIntent.resolveActivity(this.activity!!.packageManager) != null) {
            this.startActivity(mailtoIntent)
        } else {
            AdUtils.openUrl(this.activity!!, appConfiguration.reportFallbackContactUrl)
        }
    }

    private fun onRateClick(view: View) {
        requestRate()
    }

    private fun requestRate() {
        // The result is observed on the main thread, and errors go to AboutFragmentErrorIgnorer
        // rather than surfacing as unhandled.
        rateSubscription = rateService.requestReview(this.activity!!)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onRateDone, AboutFragmentErrorIgnorer)
    }

    private fun onRateDone() {
    }
}
