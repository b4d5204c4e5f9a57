/*
 * Builds the settings screen. The personalized-ads and contact-warning switches write straight
 * into the injected AppSettings. The night-theme row opens the theme dialog and refreshes its
 * label, and other rows navigate to notification settings or the privacy policy. Injection happens
 * in onCreate, before onViewCreated reads the settings. A country picker is shown only when no
 * segment is selected, and its icon follows the segment configuration stream, whose subscription
 * is disposed together with the view.
 */
package sk.fennorix.dzo.uicontrollers

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import gratis.zu.verschenken.R
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import app.navigation.SettingsDirections
import app.segments.AppSettings
import app.segments.SegmentConfigStore
import sk.fennorix.location.AdUtils
import sk.fennorix.location.BaseActivity
import sk.fennorix.location.NavbarView
import sk.fennorix.location.ThemeController
import sk.fennorix.location.getAppComponent

class SettingsFragment : Fragment(R.layout.fragment_settings) {
	@Inject lateinit var settings: AppSettings
	@Inject lateinit var segmentConfigurationManager: SegmentConfigStore


	private var disposable: Disposable? = null

	/**
	 * Looked up on every access and null whenever no view exists, so callers outside the view's
	 * lifetime do nothing.
	 */
	private val nightModeTextView
		get() = view?.findViewById<TextView>(R.id.current_night_mode_textview)

	/**
	 * Builds a new ThemeController over the injected settings on each call to read the current
	 * label, and does nothing without a view.
	 */
	private fun updateNightModeText() = nightModeTextView?.let {
		it.text = ThemeController(context!!, settings).currentThemeLabel()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		activity!!.application.getAppComponent().injectSettingsFragment(this)
	}

	override fun onDestroyView() {
		disposable?.dispose()
		super.onDestroyView()
	}

	override fun onStart() {
		super.onStart()
		(activity as BaseActivity).supportActionBar?.setTitle(R.string.settings_text)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Personalized ads switch
		val personalizedAdsSwitch = view.findViewById<Switch>(R.id.personalized_ads_switch)
		// The initial value is set before the listener is attached, so it is not written back into
		// the settings.
		personalizedAdsSwitch.isChecked = settings.isPersonalizedAdsEnabled
		personalizedAdsSwitch.setOnCheckedChangeListener { _, isChecked ->
			settings.isPersonalizedAdsEnabled = isChecked
		}

		// The picker is shown only while no segment is selected; otherwise these views keep their
		// layout state.
		if (AdUtils.currentSegment() == null) {
			// country picker button
			val countryPickerButton = view.findViewById<View>(R.id.choose_country_button)
			countryPickerButton.setOnClickListener { AdUtils.openChooseSegment(requireActivity(), false) }
			disposable = segmentConfigurationManager.observeConfig()
					.subscribe { config ->
						val countryPickerButtonIcon = countryPickerButton.findViewById<ImageView>(R.id.choose_country_icon)
						// Each emitted configuration replaces the icon, and the configuration must
						// carry a country icon for the non-null assertion to hold.
						countryPickerButtonIcon.setImageResource(config.circleCountryIcon!!)
					}
			countryPickerButton.visibility = View.VISIBLE
			view.findViewById<View>(R.id.choose_country_button_pre_separator).visibility = View.VISIBLE
		}

		// navbar
		val navbar = view.findViewById<NavbarView>(R.id.navbar)
		navbar.setBackButtonClickListener { findNavController().popBackStack() }
		navbar.setTitleText(R.string.settings_text)

		// night theme
		view.findViewById<View>(R.id.choose_night_theme).setOnClickListener {
			ThemeController(it.context, settings).showThemeDialog { updateNightModeText() }
		}
		updateNightModeText()

		view.findViewById<View>(R.id.notification_settings_line).setOnClickListener { findNavController().navigate(SettingsDirections.toNotificationConfiguration()) }

		val personalisedAdsInfoText = view.findViewById<TextView>(R.id.personalised_ads_info_text)
		personalisedAdsInfoText.setOnClickListener {
			// Read at click time, so the link matches the segment that is current when tapped.
			val privacyPolicyUrl = segmentConfigurationManager.current.privacyPolicyUrl
			AdUtils.openPrivacyRules(activity!!, privacyPolicyUrl, getString(R.string.privacy_rules_text))
		}

		// The trailing space separates the two parts, so both spans cover exactly the second
		// string. For example, with an 11-character first part including the space and a
		// 5-character second part, the spans run from index 11 to 16.
		val first = getString(R.string.personalized_ads_info) + " "
		val second = getString(R.string.personalized_ads_info_link_append)
		val spannableString = SpannableString(first + second)
		spannableString.setSpan(UnderlineSpan(), first.length, first.length + second.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
		spannableString.setSpan(StyleSpan(Typeface.BOLD), first.length, first.length + second.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
		// SPANNABLE keeps the underline and bold spans attached to the text once it is set.
		personalisedAdsInfoText.setText(spannableString, TextView.BufferType.SPANNABLE)

		// Contact warning switch
		val contactWarningSwitch = view.findViewById<Switch>(R.id.contact_warning_switch)
		contactWarningSwitch.isChecked = settings.isContactWarningEnabled
		contactWarningSwitch.setOnCheckedChangeListener { _, isChecked ->
			settings.isContactWarningEnabled = isChecked
		}
	}
}
