/*
 * Drives a screen listing the signed-in user's own ads. refresh fetches those ads, sorts them and
 * posts them to adsLiveData, then fetches profile details into profileLiveData, while a
 * LoadingCounter follows the requests in flight and feeds loadingLiveData. The inner AdsAdapter
 * draws each ad as a row, using the outer joomlaApi, context and segment config, and reports row
 * clicks to a weakly held ItemClickListener. removeSocialAccounts deletes the device accounts made
 * through social sign-in. The lateinit dependencies must be set before any of this runs.
 */
package ad.submit

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerFuture
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import accounts.AccountUtils

import app.joomla.JoomlaApi
import app.segments.AccountNameProvider
import app.segments.Segment
import app.segments.SegmentConfigStore

import ad.store.Ad

import com.squareup.picasso.Picasso

import gratis.zu.verschenken.R

import textlayout.ReservedTextLayout
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Date

import sk.fennorix.location.AdUtils
import sk.fennorix.location.withPlaceholder

class MyAdsViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {
    /**
     * Starts as not loading, and is raised and lowered once by each request that refresh wraps.
     */
    private val loadingHolder = LoadingCounter(MutableLiveData(false))
    lateinit var joomlaApi: JoomlaApi
    lateinit var loggedInUserProvider: AccountNameProvider
    lateinit var context: Context
    lateinit var segmentConfigurationManager: SegmentConfigStore
    /**
     * Clicking a row before setCallbacks throws, because this is lateinit. Once the listener has
     * been collected, get() returns null and the click is dropped.
     */
    private lateinit var callbacks: WeakReference<ItemClickListener>

    val loadingLiveData: LiveData<Boolean> = loadingHolder.loading
    val adsLiveData: MutableLiveData<Array<Ad>> = MutableLiveData()
    val profileLiveData: MutableLiveData<ProfileInfo> = MutableLiveData()
    val adsAdapter: AdsAdapter = AdsAdapter()
    
    /**
     * Results are handled on the main thread before sorting and posting, and the Completable
     * finishes only after the ads have been posted.
     */
    private fun loadAds(): Completable {
        val call: Single<Array<out Ad>> = joomlaApi.getUserAds()
        return call.observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { newAds -> updateAds(newAds) }
            .ignoreElement()
    }
    
    private fun loadProfileInfo(refresh: Boolean): Completable {
        // Skips the request when a profile is already loaded and no refresh is asked for, so the
        // first call always fetches.
        if (profileLiveData.value != null && !refresh) return Completable.complete()
        return joomlaApi.getUserInfo(-1).observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { p -> profileLiveData.postValue(ProfileInfo(name = p.name, email = p.email, phone = p.phone)) }
            .ignoreElement()
    }
    
    private fun updateAds(ads: Array<out Ad>) {
        // Sorts in place, so the array received from the server is itself reordered before it is
        // posted.
        ads.sortWith { a1, a2 -> compareAds(a1, a2) }
        // The server client declares its array as Array<out Ad>, so the sorted array is handed over through an unchecked cast.
        @Suppress("UNCHECKED_CAST")
        adsLiveData.postValue(ads as Array<Ad>)
    }

    // Flagged ads go last; ads with the same flag are ordered newest first.
    private fun compareAds(a1: Ad, a2: Ad): Int {
        // archived is nullable and only true counts as flagged, so null and false both sort with
        // the unflagged ads.
        return if (a1.archived == true && a2.archived != true) 1
        else if (a1.archived != true && a2.archived == true) -1
        else if ((a1.archived == true) == (a2.archived == true)) {
            // A larger datePub sorts first. For example, an ad at 200 comes before one at 100, and
            // equal values keep a tie.
            if (a1.datePub > a2.datePub) -1
            else if (a1.datePub < a2.datePub) 1
            else 0
        }
        else 0
    }
    
    fun reset() {
    
    }

    fun removeSocialAccounts(activity: Activity) {
        val accountManager: AccountManager = AccountManager.get(context)
        // Only accounts of the type tied to the current segment's auth server are examined.
        accountManager.getAccountsByType(AccountUtils.accountType(segmentConfigurationManager.current.joomlaAuthServer))
            .iterator().forEach { a: Account ->
                val deletedBy = accountManager.getUserData(a, "method")
                // Accounts whose "method" user data is anything else are kept.
                if (deletedBy == "facebook" || deletedBy == "google") {
                    Log.i(TAG, "Remove account for $deletedBy")
                    // API 22 and later use the removeAccount overload that takes an Activity and
                    // delivers a Bundle. Older versions deliver a Boolean, so each path has its
                    // own result handler.
                    val from = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    if (from) accountManager.removeAccount(a, activity, { f ->
                        onRemoveAccountResult(a, f) }, null)
                    else accountManager.removeAccount(a, { f -> onRemoveAccountLegacyResult(a, f) }, null)
                }
            }
        // Runs at once, without waiting for the asynchronous removals, and runs even when no
        // account matched.
        loggedInUserProvider.clearAccountName()
    }

    @Suppress("DEPRECATION")
    private fun onRemoveAccountResult(a: Account, f: AccountManagerFuture<*>) {
        // Reads the AccountManager boolean result from the Bundle. A failed future becomes an
        // empty Bundle, which reads as false and is logged.
        if (!((try { f.result } catch (e: Exception) { Bundle() }) as Bundle).getBoolean("booleanResult")) {
            Log.e(TAG, "unable to remove account ${a.name}")
        }
    }

    private fun onRemoveAccountLegacyResult(a: Account, f: AccountManagerFuture<*>) {
        // A failed future reads as false, so it is logged in the same way as a refused removal.
        if (!((try { f.result } catch (e: Exception) { false }) as Boolean)) {
            Log.e(TAG, "unable to remove account ${a.name}")
        }
    }

    class ProfileInfo(
        val name: String?,
        val email: String?,
        val phone: String?
    )
    
    private fun setFirstRun(value: Boolean) {
        savedStateHandle.set("first-run", value)
    }

    private fun isFirstRun(): Boolean {
        return savedStateHandle.get<Boolean>("first-run") == true
    }

    fun setCallbacks(callbacks: ItemClickListener) {
        this.callbacks = WeakReference(callbacks)
    }
    
    /**
     * The callback runs only while the "first-run" flag is unset in the saved state. The flag is
     * set before cb runs, so cb runs at most once even if it throws.
     */
    fun runIfFirstRun(cb: () -> Unit) {
        if (!isFirstRun()) {
            setFirstRun(true)
            cb()
        }
    }
    
    interface ItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * Each request raises the counter when subscribed and lowers it in doFinally, which fires on
     * success, error or disposal. concatWith subscribes the profile request only after the ads
     * complete, so a failed ads request skips the profile. Nothing happens until the result is
     * subscribed. With both requests succeeding, the counter goes 1, 0, 1, 0.
     */
    fun refresh(forceUpdateProfile: Boolean): Completable {
        val profile = loadProfileInfo(forceUpdateProfile).doOnSubscribe {
            loadingHolder.beginLoading()
        }
            .doFinally {
                loadingHolder.endLoading()
            }
        val ads = loadAds()
            .doOnSubscribe {
                loadingHolder.beginLoading()
            }
            .doFinally {
                loadingHolder.endLoading()
            }
        return ads.concatWith(profile)
    }

    @SuppressLint("NotifyDataSetChanged")
    inner class AdsAdapter : RecyclerView.Adapter<AdsAdapter.AdViewHolder>() {
        private var ads: Array<Ad> = arrayOf()

        init {
            // Row ids come from adId, so every ad in the list needs a distinct adId.
            setHasStableIds(true)
        }

        override fun getItemCount() = ads.size

        @SuppressLint("NotifyDataSetChanged")
        fun setAds(ads: Array<Ad>) {
            this.ads = ads
            notifyDataSetChanged()
        }

        override fun getItemId(position: Int): Long = ads[position].adId.toLong()

        inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val title = itemView.findViewById<TextView>(R.id.title)
            private val description = itemView.findViewById<TextView>(R.id.description)
            private val reserved = itemView.findViewById<TextView>(R.id.reserved)
            private val city = itemView.findViewById<TextView>(R.id.city)
            private val pubDate = itemView.findViewById<TextView>(R.id.publication_date)
            private val publicationStatus = itemView.findViewById<TextView>(R.id.publication_status)
            private val thumbnail = itemView.findViewById<ImageView>(R.id.thumbnail)
            val foreground = itemView.findViewById<View>(R.id.foreground)!!

            init {
                foreground.setOnClickListener {
                    // Passes the row's stable id, which is the ad's adId, not its adapter
                    // position.
                    callbacks.get()?.onItemClick(itemId.toInt())
                }
            }

            fun bind(ad: Ad) {
                // Only ads with archived set to true ignore clicks; null and false stay clickable.
                foreground.isClickable = ad.archived != true
                title.text = ad.title
                // Only the first image is used. With no images, or an empty URL, the placeholder
                // drawable is shown.
                val thumbUrl = ad.images.firstOrNull()?.let { img ->
                    joomlaApi.getImageUrl(img.path)
                }

                if (!thumbUrl.isNullOrEmpty()) {
                    Picasso.get().load(thumbUrl)
                        .withPlaceholder(context)
                        .into(thumbnail)
                } else {
                    thumbnail.setImageResource(R.drawable.ic_picture_placeholder)
                }

                // The description must be non-null. Each run of line breaks becomes one space, so
                // "a\r\n\nb" becomes "a b".
                val descriptionText = ad.description!!
                    .replace("[\r\n]+".toRegex(), " ")
                if (ad.reserved == true) {
                    reserved.text =
                        itemView.context.getString(R.string.reserved_text)
                    reserved.visibility = View.VISIBLE
                } else {
                    reserved.visibility = View.GONE
                }

                val locationIcon =
                    VectorDrawableCompat.create(itemView.resources, R.drawable.ic_map_marker, null)!!
                val timeIcon = VectorDrawableCompat.create(itemView.resources, R.drawable.ic_clock, null)!!
                val iconsTint = ContextCompat.getColor(itemView.context, R.color.foreground_1)
                // datePub is taken as seconds and turned into milliseconds, so a value of 1000
                // becomes Date(1000000).
                val dateAdded = DateFormat.getDateInstance().format(Date(ad.datePub * 1000))
                // An ad.segment string that names no Segment throws here. A missing config or a
                // missing icon falls back to the single-icon form.
                val cityNameDrawable = segmentConfigurationManager.getConfig(Segment.valueOf(ad.segment))?.circleCountryIcon
                if (cityNameDrawable != null) {
                    val cityNameDrawableCircle = ResourcesCompat.getDrawable(
                        itemView.resources, cityNameDrawable, null)!!
                    AdUtils.setTextWithIcons(city,
                        ad.city ?: "", locationIcon, iconsTint, cityNameDrawableCircle)
                } else {
                    AdUtils.setTextWithIcon(city, ad.city ?: "", locationIcon, iconsTint)
                }
                AdUtils.setTextWithIcon(
                    pubDate,
                    dateAdded, timeIcon, pubDate.currentTextColor
                )
                ReservedTextLayout.fitAroundReserved(description, reserved, descriptionText, R.dimen.reserved_margin)
                
                // Only archived == false shows the published or pending status. An archived value
                // of true or null, or a null published, shows the archived indicator. For example,
                // published true with archived null is shown as archived.
                when {
                    ad.published == true && ad.archived == false -> {
                        publicationStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.published_color))
                        publicationStatus.setText(R.string.published)
                    }
                    ad.published == false && ad.archived == false -> {
                        publicationStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.pending_confirmation_color))
                        publicationStatus.setText(R.string.pending_confirmation)
                    }
                    else -> {
                        publicationStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.rowTime))
                        publicationStatus.setText(R.string.archived_indicator)
                    }
                }
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): AdViewHolder {
            val inflater = parent.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // attachToRoot is false because RecyclerView adds the row itself, while the parent
            // still supplies the layout params.
            val view = inflater.inflate(R.layout.my_ad_item, parent, false)
            return AdViewHolder(view)
        }

        override fun onBindViewHolder(holder: AdViewHolder, position: Int) {
            holder.bind(ad = ads[position])
        }
    }

    companion object {
        private const val TAG = "MyAdsViewModel"
    }
}
