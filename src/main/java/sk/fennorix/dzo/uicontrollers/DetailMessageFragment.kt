/*
 * Shows one ad as a feed card and lets the user write and send a contact message about it. The
 * name, email and message draft lives in the view model's SavedStateHandle. saveInputs copies the
 * text fields into it on pause, on back and before sending, and LiveData observers push values
 * back into the fields. On start, a draft stored for this ad id is restored; if nothing is
 * restored, the user profile fills the empty name and email. Sending validates the fields, blocks
 * repeat taps with a flag, and then either leaves the screen with a toast or shows an error
 * dialog.
 */
package sk.fennorix.dzo.uicontrollers

import adfilter.FilterRepository
import adfilter.LastMessageStorage
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import ads.feed.FeedItemViewHolder
import app.joomla.JoomlaApi
import app.navigation.DetailMessageFragmentArgs
import app.segments.AppSettings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputEditText
import geo.GeoPoint
import location.LocationService
import feed.FeedItem
import feed.FeedView
import feed.ImageTransformer
import feed.RelativeTimeFormatter
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import gratis.zu.verschenken.R
import network.models.ContactMessage
import java.lang.ref.WeakReference
import sk.fennorix.location.BaseActivity
import sk.fennorix.location.MainActivity
import sk.fennorix.location.NavbarView
import sk.fennorix.location.AdUtils as Utils
import sk.fennorix.location.getAppComponent

/**
 * Acts as the activity's back-press listener, so hardware back goes through leaveWithDraft just
 * like the navbar back button.
 */
class DetailMessageFragment : Fragment(R.layout.fragment_detail_message),
    MainActivity.BackPressListener {
  /**
   * The factory gives the view model a SavedStateHandle, so the draft survives recreation. Its
   * lateinit services are only set by the injection in onCreate.
   */
  private val viewModel: DetailMessageViewModel by viewModels {
    SavedStateViewModelFactory(requireActivity().application, this)
  }

  lateinit var nameEditText: TextInputEditText
  lateinit var emailEditText: TextInputEditText
  lateinit var messageEditText: TextInputEditText
  /**
   * Set when a request starts and cleared in either callback, so repeated taps on the send button
   * do not start a second request.
   */
  private var sending = false

  private lateinit var args: DetailMessageFragmentArgs

  /**
   * Back is always consumed here: the draft is stored and the screen is left through leaveWithDraft,
   * so the activity does not handle it as well.
   */
  override fun handlesBack(): Boolean {
    leaveWithDraft()
    return true
  }

  /**
   * saveInputs runs first so the draft stored under args.id matches the screen. Only then are the
   * keyboard hidden and the screen popped.
   */
  private fun leaveWithDraft() {
    saveInputs()
    viewModel.saveLastMessage(args.id)
    Utils.hideKeyboard(requireView())
    findNavController().navigateUp()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Injection must come before onStart and onViewCreated, which read lastMessageStorage,
    // joomlaApi and locationService from the view model.
    activity!!.application.getAppComponent().injectDetailMessage(viewModel)
    args = DetailMessageFragmentArgs.fromBundle(arguments!!)
  }

  override fun onDestroy() {
    // Switches the window back to pan mode, undoing the resize mode set in onViewCreated.
    activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    super.onDestroy()
  }

  override fun onDestroyView() {
    view?.let { Utils.hideKeyboard(it) }
    super.onDestroyView()
  }

  override fun onPause() {
    // Keeps the typed text in saved state when the screen goes to the background.
    saveInputs()
    super.onPause()
  }

  override fun onStart() {
    super.onStart()
    // A stored draft for this ad takes priority, and the profile is queried only when nothing was
    // restored. Both paths fill only fields that are still empty.
    if (!viewModel.restoreLastMessage(args.id)) {
      viewModel.fillFromProfile()
    }
    val actionBar = (activity as BaseActivity).supportActionBar
    actionBar?.setTitle(R.string.option_send_email)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    with(activity!!.window) {
      // Makes the window shrink above the soft keyboard while this screen is shown.
      setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    view.findViewById<NavbarView>(R.id.navbar).let {
      it.setBackButtonClickListener { leaveWithDraft() }
      it.setTitleText(R.string.option_send_email)
    }

    val timeFormatter = RelativeTimeFormatter(context!!)
    val imageTransformerFactory = ImageTransformer.create {
      viewModel.joomlaApi.getImageUrl(it)
    }
    // The holder gets only a weak reference. adCallbacks is a field of this fragment, so it stays
    // reachable for as long as the fragment does.
    val callbacks = WeakReference<FeedView.FeedListener>(adCallbacks)
    FeedItemViewHolder(
      view.findViewById(R.id.ad_holder),
      FeedItemViewHolder.Services(
        timeFormatter, imageTransformerFactory, callbacks, viewModel.locationService
      ),
      EmptyAdDelegate()
    ).also {
      it.bindItem(
        FeedItem(
          0,
          args.adDateAdded,
          args.adTitle,
          args.adDescription,
          args.adCity,
          args.adImageThumbnail,
          null,
          false,
          null,
          false, false, args.adLat.toDouble(), args.adLng.toDouble(), null
        )
      )
    }.also {
      view.findViewById<ViewGroup>(R.id.ad_holder).addView(it.itemView)
    }

    view.findViewById<TextView>(R.id.user_name).setText(args.submitterName)

    nameEditText = view.findViewById(R.id.name)
    emailEditText = view.findViewById(R.id.email)
    messageEditText = view.findViewById(R.id.message)
    // set* in the view model updates these same LiveData, so a restore or profile load that
    // finishes after the view exists still reaches the fields.
    viewModel.nameLiveData.observe(viewLifecycleOwner) { nameEditText.setText(it) }
    viewModel.emailLiveData.observe(viewLifecycleOwner) { emailEditText.setText(it) }
    viewModel.messageLiveData.observe(viewLifecycleOwner) { messageEditText.setText(it) }

    view.findViewById<View>(R.id.fab).setOnClickListener { validateAndSend() }

  }

  private fun validateAndSend() {
    saveInputs()
    val adId = args.id
    val email = viewModel.emailLiveData.value
    val text = viewModel.messageLiveData.value
    val name = viewModel.nameLiveData.value

    // The checks run in order and only the first failure is reported. For example, a blank name
    // with a bad email shows only the name error.
    val errorMessageId = when {
      name.isNullOrBlank() -> R.string.not_supported_name_format
      !Utils.isValidEmail(email) -> R.string.not_supported_email_format
      text.isNullOrBlank() -> R.string.not_supported_message_reply_format
      else -> null
    }

    if (errorMessageId != null) {
      AlertDialog.Builder(context!!)
          .setTitle(R.string.error)
          .setNegativeButton(android.R.string.ok, null)
          .setMessage(errorMessageId)
          .show()
      return
    }
    // The guard comes after validation, so an invalid form still shows its dialog while a request
    // is in flight.
    if (sending) return
    sending = true
    viewModel.sendMessage(adId, {
      activity?.runOnUiThread {
        sending = false
        // The result may arrive after the fragment has lost its context, in which case no
        // navigation or toast happens.
        if (context == null) return@runOnUiThread
        view?.let { Utils.hideKeyboard(it) }
        // The application context is taken before navigateUp so the toast still has a context
        // after the fragment leaves.
        val applicationContext = activity!!.applicationContext
        findNavController().navigateUp()
        Toast.makeText(
          applicationContext,
          applicationContext.getString(R.string.message_has_been_sent_toast), Toast.LENGTH_SHORT
        ).show()
      }
    }, {
      activity?.let {
        it.runOnUiThread {
          sending = false
          AlertDialog.Builder(it).setTitle(R.string.error)
              .setNegativeButton(android.R.string.ok, null).setMessage(R.string.network_error_text).show()
        }
      }
    })
  }

  private fun saveInputs() {
    // A null Editable becomes an empty string, so a blank field reaches the isNullOrBlank checks
    // as empty text rather than null.
    val name = nameEditText.text?.toString() ?: ""
    val email = emailEditText.text?.toString() ?: ""
    val message = messageEditText.text?.toString() ?: ""
    viewModel.setName(name)
    viewModel.setEmail(email)
    viewModel.setMessage(message)
  }

  private val adCallbacks = object : FeedView.FeedListener {
    override fun markFavourite(adId: Int, isWarm: Boolean): Completable {
      TODO("Not yet implemented")
    }

    // Tapping the ad card leaves the screen the same way back does, keeping the draft.
    override fun onItemClicked(itemId: Int) {
      leaveWithDraft()
    }

    override fun onShareClicked(title: String, link: String) {
      TODO("Not yet implemented")
    }

  }

  /**
   * Reports no last location and no location permission, so the card is bound without the user's
   * position.
   */
  private class EmptyAdDelegate : FeedItemViewHolder.ItemProperties {
    override fun getLastLocation(): GeoPoint? =
      null
    override fun hasLocationPermission(): Boolean =
      false
  }

  /**
   * Each getter returns the handle's LiveData for its key, so the set* methods and the fragment's
   * observers share one source.
   */
  class DetailMessageViewModel(private val savedState: SavedStateHandle) : ViewModel() {
    lateinit var joomlaApi: JoomlaApi
    lateinit var lastMessageStorage: LastMessageStorage
    lateinit var adsRepository: FilterRepository
    lateinit var settings: AppSettings

    lateinit var locationService: LocationService
    private var sendJob: Disposable? = null
    private var loadJob: Disposable? = null

    val nameLiveData: LiveData<String> get() = savedState.getLiveData(NAME_KEY)

    fun setName(value: String) {
      savedState.set(NAME_KEY, value)
    }

    val emailLiveData: LiveData<String> get() = savedState.getLiveData(EMAIL_KEY)

    fun setEmail(value: String) {
      savedState.set(EMAIL_KEY, value)
    }

    val messageLiveData: LiveData<String> get() = savedState.getLiveData(MESSAGE_KEY)
    fun setMessage(value: String) {
      savedState.set(MESSAGE_KEY, value)
    }

    /**
     * Stores the current draft under the ad id, passing the current LiveData values, null
     * included, into LastMessage.
     */
    fun saveLastMessage(adId: Int) {
      lastMessageStorage.setLastMessage(
        LastMessageStorage.LastMessage(
          adId, name = nameLiveData.value,
          email = emailLiveData.value, message = messageLiveData.value
        )
      )
    }

    /**
     * Fills only fields that are empty now, from a stored draft for the same ad id. Example:
     * stored name "A", current name empty and email already typed gives name "A", email unchanged
     * and a result of true.
     */
    fun restoreLastMessage(adId: Int): Boolean {
      var restored = false
      lastMessageStorage.getLastMessageFor(adId)?.let { filter ->
        if (!filter.name.isNullOrEmpty() && nameLiveData.value.isNullOrEmpty()) {
          setName(filter.name)
          restored = true
        }
        if (!filter.email.isNullOrEmpty() && emailLiveData.value.isNullOrEmpty()) {
          setEmail(filter.email)
          restored = true
        }
        if (!filter.message.isNullOrEmpty() && messageLiveData.value.isNullOrEmpty()) {
          setMessage(filter.message)
          return true
        }
      }
      return restored
    }

    fun fillFromProfile() {
      // Runs only when name or email is empty. When the reply arrives it rechecks each field, so
      // text entered during the request is not overwritten. An earlier load is disposed first.
      if (nameLiveData.value.isNullOrEmpty() || emailLiveData.value.isNullOrEmpty()) {
        loadJob?.dispose()
        loadJob = joomlaApi.getUserInfo(-1)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ user ->
              user.name?.let {
                if (nameLiveData.value.isNullOrEmpty()) {
                  setName(it)
                }
              }
              user.email?.let {
                if (emailLiveData.value.isNullOrEmpty()) {
                  setEmail(it)
                }
              }
            }, { /* errors are ignored */ })
      }
    }

    fun sendMessage(itemId: Int, callback: () -> Unit, errorCallback: () -> Unit) {
      // If the message, name or email is null, this returns without a request and neither callback
      // runs.
      val message = messageLiveData.value ?: return

      val contactMessage = ContactMessage(
        id = itemId,
        name = nameLiveData.value ?: return,
        email = emailLiveData.value ?: return,
        message = message
      )
      // Disposing an earlier request means only the latest result reaches the callbacks.
      sendJob?.dispose()
      sendJob = joomlaApi
          .sendMessage(contactMessage)
          .observeOn(AndroidSchedulers.mainThread()).subscribe({
            // On success the stored draft is cleared and the ad is recorded as contacted before
            // the fragment's callback runs.
            lastMessageStorage.reset()
            // The ad is marked contacted once the message is sent. Throws if settings.segment
            // is null.
            val segment = settings.segment!!
            adsRepository.markContacted(id = itemId, segment = segment, byPhone = false)
            callback.invoke()
          }, { error ->
            Log.e(TAG, "Error sending message", error)
            errorCallback.invoke()
          }
          )
    }

    override fun onCleared() {
      // Disposing here keeps callbacks that capture the fragment from running after the view model
      // is cleared.
      sendJob?.dispose()
      loadJob?.dispose()
      super.onCleared()
    }

    companion object {
      /**
       * These keys name the entries in SavedStateHandle, so renaming them loses drafts saved under
       * the old keys.
       */
      private const val NAME_KEY = "name"
      private const val EMAIL_KEY = "email"
      private const val MESSAGE_KEY = "message"
      private const val TAG = "DetailMessageFragment"
    }

  }
}
