/*
 * Abstract base fragment for an ad-entry form that keeps its fields in step with an
 * AdSubmitViewModel in both directions. LiveData observers write view-model values into the
 * widgets. Focus loss and pushFieldsToViewModel write trimmed text back. Category is chosen
 * through nested picker dialogs. Address and photos come from activities started for result with
 * request codes 208 and 207, and their results land in the view model, whose observers then
 * refresh the form. Back presses run handlesBack, which asks before discarding unsaved changes and
 * otherwise leads to the subclass's onCloseRequested.
 */
package sk.fennorix.dzo.uicontrollers

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.SavedStateViewModelFactory
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import adfilter.AdImageReadyForUpload
import geo.GeoPoint
import gratis.zu.verschenken.R
import kotlin.math.min
import app.navigation.PictureResources.pictureIds
import sk.fennorix.location.AddressPickerActivity
import sk.fennorix.location.AdUtils
import sk.fennorix.location.BaseActivity
import sk.fennorix.location.CategoryPicker
import sk.fennorix.location.MainActivity
import sk.fennorix.dzo.camera.CameraActivity
import sk.fennorix.location.getAppComponent
import sk.fennorix.location.withPlaceholder
import ad.submit.AdSubmitViewModel

abstract class AdFormFragment(@LayoutRes contentViewId: Int) : Fragment(contentViewId), MainActivity.BackPressListener {

    /**
     * Created lazily on first access, which is the injection call in onCreate. The factory takes
     * the application and this fragment as saved-state owner, so the activity must already be
     * attached.
     */
    protected val viewModel: AdSubmitViewModel by viewModels {
        SavedStateViewModelFactory(activity!!.application, this)
    }

    /**
     * When false, handlesBack returns false at once, so a back press goes straight to
     * onCloseRequested with no discard prompt.
     */
    protected var formReady = true
    protected lateinit var titleEditText: TextInputEditText
    protected lateinit var descriptionEditText: TextInputEditText
    protected lateinit var deliveryAddressEditText: TextInputEditText
    protected lateinit var contactInfoName: TextInputEditText
    protected lateinit var contactInfoPhone: TextInputEditText
    protected lateinit var contactInfoEmail: TextInputEditText
    protected var progressBar: ProgressBar? = null
        private set

    private lateinit var categoryEditText: TextInputEditText
    private lateinit var currentLocationButton: View
    private lateinit var contactInfoLayout: View
    private lateinit var contactInfoSummaryLayout: View
    private lateinit var contactInfoSummaryText: TextView
    private lateinit var contactInfoTitleLabel: View

    /**
     * Every picker dialog currently shown. This lets a chosen category, a new picker or view
     * teardown close the parent and sub-category dialogs together.
     */
    private val openDialogs = mutableListOf<Dialog>()

    // Marks the invalid fields and returns true when any of them is invalid.
    protected open fun validateForm(): Boolean {
        // Checks run in order and all mark their field, so several errors can show at once. Email
        // is checked only while the contact section is expanded and only when a value is set; a
        // null email passes.
        var hasErrors = false

        if (viewModel.selectedCategory.value == null) {
            showFieldError(categoryEditText, true)
            hasErrors = true
        }

        if (viewModel.adTitle.value.isNullOrBlank()) {
            showFieldError(titleEditText, true)
            hasErrors = true
        }
        if (viewModel.adDescription.value.isNullOrBlank()) {
            showFieldError(descriptionEditText, true)
            hasErrors = true
        }
        if (viewModel.location.value == null) {
            showFieldError(deliveryAddressEditText, true)
            hasErrors = true
        }
        if (viewModel.expandedContactInfo.value == true) {
            viewModel.adEmail.value?.let { address ->
                if (!AdUtils.isValidEmail(address)) {
                    showFieldError(contactInfoEmail, true)
                    return true
                }
            }
        }
        return hasErrors
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Copied before super so the view model holds the text as typed, not only what was
        // committed on focus loss.
        pushFieldsToViewModel()
        super.onSaveInstanceState(outState)
    }

    protected open fun pushFieldsToViewModel() {
        // Each value is trimmed before storing, and the view model's observers then write the
        // trimmed text back into the field.
        titleEditText.text?.also { viewModel.setAdTitle(it.trim().toString()) }
        descriptionEditText.text?.also { viewModel.setAdDescription(it.trim().toString()) }
        contactInfoName.text?.also { viewModel.setAdUserName(it.trim().toString()) }
        contactInfoEmail.text?.also { viewModel.setAdEmail(it.trim().toString()) }
        contactInfoPhone.text?.also { viewModel.setAdPhone(it.trim().toString()) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        titleEditText = view.findViewById(R.id.ad_title)
        val titleEditTextLayout = view.findViewById<TextInputLayout>(R.id.ad_title_layout)
        descriptionEditText = view.findViewById(R.id.ad_description)
        val descriptionEditTextLayout = view.findViewById<TextInputLayout>(R.id.ad_description_layout)

        deliveryAddressEditText = view.findViewById(R.id.ad_delivery_address_edit_text)
        setDeliveryAddressLayout(view.findViewById(R.id.ad_delivery_address_layout))
        currentLocationButton = view.findViewById(R.id.use_current_location_button)

        categoryEditText = view.findViewById(R.id.ad_category)
        val categoryLayout = view.findViewById<TextInputLayout>(R.id.ad_category_layout)

        contactInfoSummaryLayout = view.findViewById(R.id.contact_info_summary)
        contactInfoSummaryText = view.findViewById(R.id.contact_info_summary_text)
        contactInfoLayout = view.findViewById(R.id.user_info_layout)
        contactInfoTitleLabel = view.findViewById(R.id.contact_info_title)
        contactInfoName = view.findViewById(R.id.ad_user_name)
        contactInfoEmail = view.findViewById(R.id.ad_user_email)
        contactInfoPhone = view.findViewById(R.id.ad_user_phone)

        progressBar = view.findViewById(R.id.progress_bar)

        // Each observer calls setText or re-renders, so any view-model change, including one from
        // a picker result, overwrites what the field shows.
        viewModel.adImages.observe(viewLifecycleOwner) { images -> renderImages(view, images) }
        viewModel.selectedCategory.observe(viewLifecycleOwner) { categoryId -> onCategoryIdChanged(categoryId) }
        viewModel.adTitle.observe(viewLifecycleOwner) { title -> applyTitle(title) }
        viewModel.adDescription.observe(viewLifecycleOwner) { description -> applyDescription(description) }
        viewModel.location.observe(viewLifecycleOwner) { location -> applyDeliveryAddress(location) }
        viewModel.adEmail.observe(viewLifecycleOwner) { email -> applyEmail(email) }
        viewModel.adUserName.observe(viewLifecycleOwner) { name -> applyName(name) }
        viewModel.adPhone.observe(viewLifecycleOwner) { phone -> applyPhone(phone) }
        // Must run after all contact and text fields are bound above, since it sets listeners on
        // them.
        bindFocusListeners()

        // Every photo slot opens the same camera picker; the slot tapped does not matter.
        pictureIds.forEach { id ->
            view.findViewById<View>(id).setOnClickListener(::onAddPhotoClicked)
        }
        currentLocationButton.setOnClickListener(::onUseCurrentLocationClicked)
        deliveryAddressEditText.setOnClickListener(::onDeliveryAddressClicked)
        categoryEditText.setOnClickListener(::onCategoryClicked)
        // These two assignments replace the focus listeners that bindFocusListeners set on the
        // same fields. After this, focus on title and description only toggles hints and the
        // keyboard, and their text reaches the view model through pushFieldsToViewModel.
        titleEditText.onFocusChangeListener = View.OnFocusChangeListener(::onTitleFocusHint)
        descriptionEditText.onFocusChangeListener = View.OnFocusChangeListener(::onDescriptionFocusHint)
        viewModel.expandedContactInfo.observe(viewLifecycleOwner) { expanded -> onContactInfoVisibilityChanged(expanded) }
        viewModel.contactSummary.observe(viewLifecycleOwner) { summary -> onContactSummaryChanged(summary) }
        contactInfoSummaryLayout.setOnClickListener(::onContactSummaryClicked)
        // Tied to the view lifecycle so the callback is removed with the view. If handlesBack
        // shows no dialog, the form closes directly.
        activity!!.onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!handlesBack()) onCloseRequested()
            }
        })

        super.onViewCreated(view, savedInstanceState)
    }

    private fun renderImages(view: View, images: Array<out Parcelable?>) {
        // Slots come from pictureIds, not from the image array. With four slots and two images,
        // slots 0 and 1 show images and slots 2 and 3 get the placeholder.
        for (i in pictureIds.indices) {
            // Entries are cast to AdImageReadyForUpload, so any other Parcelable type in the array
            // throws here.
            val image = images.getOrNull(i)?.let { it as AdImageReadyForUpload }
            if (image != null) {
                // A non-null text is treated as a local URI string. Otherwise the image is fetched
                // from the server URL with caching bypassed, so a replaced image is not served
                // stale.
                image.text?.also {
                    view.findViewById<ImageView>(pictureIds[i]).setImageURI(Uri.parse(it))
                } ?: Picasso.get()
                        .load(viewModel.joomlaApi.getImageUrl(image.data!!.imageUrl))
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .withPlaceholder(view.context)
                        .into(view.findViewById<ImageView>(pictureIds[i]))
            } else {
                // Clears a slot whose image was removed, since setImageURI or Picasso may have
                // filled it earlier.
                view.findViewById<ImageView>(pictureIds[i]).setImageResource(R.drawable.ic_picture_placeholder)
            }
        }
    }

    protected open fun showCategoryDialog() {
        // Closes any pickers still open so only one category flow is on screen.
        dismissDialogs()
        val config = activity!!.application.getAppComponent().provideSegmentConfigStore().current
        // A top-level category with subcategories opens a second picker titled with that
        // category's name. One without subcategories is selected directly. Either way,
        // dismissDialogs then closes both dialogs.
        openDialogs.add(CategoryPicker.showCategoryPicker(
                config,
                activity!!,
                R.string.select_category_dialog_title,
                config.availableCategoryIds
        ) { category ->
            category.subcategories?.let { subcategories ->
                openDialogs.add(CategoryPicker.showCategoryPicker(
                        config,
                        activity!!,
                        config.getStringResId(category.id),
                        subcategories
                ) { subCategory ->
                    viewModel.setSelectedCategory(subCategory.id)
                    // Stores only the subcategory id; the parent category id is not kept.
                    dismissDialogs()
                })
            } ?: run {
                viewModel.setSelectedCategory(category.id)
                dismissDialogs()
            }
        })
    }

    private fun dismissDialogs() {
        openDialogs.forEach { it.dismiss() }
        openDialogs.clear()
    }

    protected fun selectCategory(categoryId: Int) {
        // Shows the category's name via the segment config's string resource and clears any error
        // mark.
        categoryEditText.setText(activity!!.application.getAppComponent().provideSegmentConfigStore().current.getStringResId(categoryId))
        showFieldError(categoryEditText, false)
    }

    private fun onContactSummaryChanged(summary: String?) {
        // Once the full contact section is expanded, summary updates are ignored so the summary
        // row stays hidden.
        if (viewModel.expandedContactInfo.value == true) return
        contactInfoTitleLabel.isVisible = true
        contactInfoSummaryLayout.isVisible = true
        contactInfoSummaryText.text = summary
    }

    private fun onCategoryIdChanged(categoryId: Int) {
        selectCategory(categoryId)
    }

    protected fun setDeliveryAddressLayout(ignore: TextInputLayout) {
    }

    protected abstract fun onCloseRequested()

    protected fun bindFocusListeners() {
        titleEditText.setOnFocusChangeListener { _, hasFocus -> onTitleFocusChanged(hasFocus) }
        descriptionEditText.setOnFocusChangeListener { _, hasFocus -> onDescriptionFocusChanged(hasFocus) }
        contactInfoEmail.setOnFocusChangeListener { _, hasFocus -> onEmailFocusChanged(hasFocus) }
        contactInfoName.setOnFocusChangeListener { _, hasFocus -> onNameFocusChanged(hasFocus) }
        contactInfoPhone.setOnFocusChangeListener { _, hasFocus -> onPhoneFocusChanged(hasFocus) }
    }

    private fun onPhoneFocusChanged(hasFocus: Boolean) {
        // Only on focus loss; a null text is stored as an empty string.
        if (!hasFocus) viewModel.setAdPhone(contactInfoPhone.text?.trim()?.toString() ?: "")
    }

    private fun onNameFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) viewModel.setAdUserName(contactInfoName.text?.trim()?.toString() ?: "")
    }

    private fun onEmailFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) viewModel.setAdEmail(contactInfoEmail.text?.trim()?.toString() ?: "")
    }

    private fun onDescriptionFocusChanged(hasFocus: Boolean) {
        // Title and description listeners here are overwritten later in onViewCreated, so these
        // two handlers do not take effect.
        if (!hasFocus) viewModel.setAdDescription(descriptionEditText.text?.trim().toString())
    }

    private fun onTitleFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) viewModel.setAdTitle(titleEditText.text?.trim().toString())
    }

    private fun applyPhone(phone: String?) {
        contactInfoPhone.setText(phone)
    }

    private fun applyName(name: String?) {
        contactInfoName.setText(name)
    }

    private fun applyEmail(email: String?) {
        contactInfoEmail.setText(email)
        showFieldError(contactInfoEmail, false)
    }

    private fun applyDeliveryAddress(location: AdSubmitViewModel.Location) {
        // With an address line, the field shows it and its error mark is cleared. Without one, a
        // generic chosen-location label is shown and the error state is left unchanged.
        location.addressLine?.also {
            deliveryAddressEditText.setText(it)
            showFieldError(deliveryAddressEditText, false)
        } ?: deliveryAddressEditText.setText(R.string.aoi_chosen_location)
    }

    private fun applyDescription(description: String?) {
        descriptionEditText.setText(description)
        showFieldError(descriptionEditText, false)
    }

    private fun applyTitle(title: String?) {
        titleEditText.setText(title)
        showFieldError(titleEditText, false)
    }

    private fun onContactSummaryClicked(ignore: View) {
        // Expansion goes one way: onContactInfoVisibilityChanged ignores false, so nothing here
        // collapses the section again.
        viewModel.setExpandedContactInfo(true)
    }

    private fun onContactInfoVisibilityChanged(expanded: Boolean) {
        if (!expanded) return
        contactInfoTitleLabel.isVisible = true
        contactInfoLayout.isVisible = true
        contactInfoSummaryLayout.isVisible = false
    }

    private fun onDescriptionFocusHint(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            (view as EditText).setHint(R.string.add_an_ad_description_placeholder)
            AdUtils.showKeyboard(view)
        } else {
            (view as EditText).hint = ""
        }
    }

    private fun onTitleFocusHint(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            (view as EditText).setHint(R.string.add_an_ad_title_placeholder)
            AdUtils.showKeyboard(view)
        } else {
            (view as EditText).hint = ""
        }
    }

    private fun onCategoryClicked(ignore: View) {
        showCategoryDialog()
    }

    private fun onDeliveryAddressClicked(ignore: View) {
        launchAddressPicker()
    }

    private fun onUseCurrentLocationClicked(view: View) {
        AdUtils.hideKeyboard(view)
        // On a fix, the point is reverse-geocoded. A missing place name falls back to the generic
        // chosen-location label, and city and region may be null. The trailing null is passed as
        // the last argument of requestLocation.
        viewModel.locationService.requestLocation(activity as BaseActivity, 5000L, {
            val addressDetails = AdUtils.reverseGeocode(context!!, it)
            viewModel.setLocation(it, addressDetails?.name ?: getString(R.string.aoi_chosen_location), addressDetails?.city, addressDetails?.region)
        }, null)
    }

    private fun onAddPhotoClicked(ignore: View) {
        launchCameraPicker()
    }

    protected fun showFieldError(view: EditText, shouldShowError: Boolean) {
        // Errors are shown by recoloring the field rather than with TextInputLayout's error text.
        AdUtils.setErrorColor(view, shouldShowError)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // address picker
            208 -> if (resultCode == Activity.RESULT_OK) {
                // The result must carry extras; a missing intent or bundle throws.
                val extras = data!!.extras!!
                viewModel.setLocation(
                        GeoPoint(extras.getDouble("latitude"), extras.getDouble("longitude")),
                        extras.getString("addressLine")
                )
            }
            // camera picker
            207 -> if (resultCode == Activity.RESULT_OK) {
                // Extra images are dropped so the array fits the slots. For example, six returned
                // images with four slots keep indices 0 to 3.
                data?.getParcelableArrayExtra("images")
                        ?.map { it as AdImageReadyForUpload }
                        ?.toTypedArray()
                        ?.also { images ->
                            viewModel.setAdImages(images.copyOfRange(0, min(pictureIds.size, images.size)))
                        }

                // Runs whether or not images were returned, marking each listed index deleted in
                // the view model.
                data?.getIntArrayExtra("imagesToRemove")?.forEach { viewModel.markImageDeleted(it) }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun launchCameraPicker() {
        startActivityForResult(Intent(context, CameraActivity::class.java).also {
            // The current images are passed so the camera screen starts from them; no extra is
            // added when there are none.
            viewModel.adImages.value?.also { images -> it.putExtra("images", images) }
        }, 207)
    }

    private fun launchAddressPicker() {
        val location = viewModel.location.value
        startActivityForResult(Intent(context!!, AddressPickerActivity::class.java).apply {
            // Prefills the picker with the current point and address when a location is already
            // set.
            location?.also {
                putExtra("latitude", location.latLng.latitude)
                putExtra("longitude", location.latLng.longitude)
                putExtra("addressLine", location.addressLine)
            }
        }, 208)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dependencies are injected into the view model here, before onViewCreated starts
        // observing it.
        activity!!.application.getAppComponent().injectAdSubmitViewModel(viewModel)
    }

    override fun onDestroyView() {
        // Dialogs are closed before the view goes away so none outlive it. clearViews runs last as
        // a subclass hook.
        dismissDialogs()
        super.onDestroyView()
        clearViews()
    }

    open fun clearViews() {}

    private fun onCloseConfirmed(ignore: DialogInterface?, ignore2: Int) {
        onCloseRequested()
    }

    private fun onCancelClicked(ignore: DialogInterface?, ignore2: Int) {
    }

    override fun handlesBack(): Boolean {
        if (!formReady) return false
        // Copies the typed text first so hasUnsavedChanges sees edits still in unfocused fields.
        pushFieldsToViewModel()
        // An existing ad id switches the wording to "close" with a modification warning. A new ad
        // gets "delete and close" with a submission warning.
        val hadId = viewModel.adId.value != null
        val hasModifications = viewModel.hasUnsavedChanges()
        if (hasModifications) {
            val deleteColor = ContextCompat.getColor(context!!, R.color.delete_color)
            // The positive button is recolored after show, because getButton returns the button
            // only once the dialog is shown. Confirming calls onCloseRequested, and cancel does
            // nothing.
            AlertDialog.Builder(context!!)
                    .setPositiveButton(
                            if (hadId) R.string.yes_close
                            else R.string.delete_and_close
                    ) { dialog, which -> onCloseConfirmed(dialog, which) }
                    .setNegativeButton(R.string.cancel) { dialog, which -> onCancelClicked(dialog, which) }
                    .setMessage(
                            if (hadId) R.string.ad_modification_cancel_alert
                            else R.string.ad_submission_cancel_alert
                    )
                    .show()
                    .getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(deleteColor)
        }
        // True means the prompt is showing and the back press is consumed. False lets the caller
        // close the form.
        return hasModifications
    }
}
