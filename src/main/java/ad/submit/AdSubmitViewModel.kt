/*
 * Holds the state of a form for creating or editing an ad and sends it to the server. Every form
 * value lives in the SavedStateHandle under a string key: each setter writes a key and the
 * matching LiveData getter reads it back, so the values survive process recreation. loadAd fills
 * those keys from an existing ad and keeps that ad as the baseline that hasUnsavedChanges compares
 * against. submit runs uploadImagesThenSubmit, which uploads new local images first and then calls
 * submitAd to build one AdSubmissionInfo and either create or update the ad. The lateinit services
 * must be assigned before any method that uses them is called.
 */
package ad.submit

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.joomla.JoomlaApi
import app.segments.AccountNameProvider
import app.segments.AdImage
import app.segments.AppSettings
import app.segments.SegmentConfigStore
import adfilter.AdImageReadyForUpload
import adfilter.ImageResizer
import ad.store.Ad
import app.network.ProfileRequest.UserProfile
import location.LocationService
import geo.GeoPoint
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import network.models.AdSubmissionInfo
import sk.fennorix.location.AdUtils
import sk.fennorix.location.GeoUtils
import sk.fennorix.location.addDisposable

class AdSubmitViewModel(private val savedStateHandle: SavedStateHandle)  : ViewModel() {
    lateinit var locationService: LocationService
    lateinit var segmentConfigurationManager: SegmentConfigStore
    lateinit var context: Context
    lateinit var loggedInUserProvider: AccountNameProvider
    lateinit var joomlaApi: JoomlaApi
    lateinit var imageStore: ImageResizer
    lateinit var settings: AppSettings

    /**
     * The running submission is kept here so that the next submit can dispose it before starting
     * another one.
     */
    private var pendingSubmit: Disposable? = null
    private var contactInfoSubscription: Disposable? = null
    private val disposables = CompositeDisposable()
    /**
     * Set while a submission is in flight; submit refuses to start a second one until either
     * callback has cleared it.
     */
    private var submitting: Boolean = false
    /**
     * Null for a new ad; loadAd sets it to the fetched ad, and hasUnsavedChanges uses it as the
     * comparison baseline.
     */
    private var editingAd: Ad? = null
    /**
     * Besides feeding the UI, a non-null value here stops loadContactInfo from fetching the
     * profile again.
     */
    val contactInfo = MutableLiveData<UserProfile>()


    /**
     * A Parcelable, so that the SavedStateHandle can store it under the "location" key.
     */
    class Location(
        val latLng: GeoPoint,
        addressLine: String?,
        city: String?,
        region: String?
    ) : Parcelable {
        var addressLine: String? = addressLine
            private set

        var city: String? = city
            private set

        var region: String? = region
            private set

        // Fields are written in the order latLng, addressLine, city, region, and createFromParcel
        // reads them in that same order, so the two must change together.
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(latLng, flags)
            dest.writeString(addressLine)
            dest.writeString(city)
            dest.writeString(region)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Location) return false

            if (latLng != other.latLng) return false
            if (addressLine != other.addressLine) return false
            if (city != other.city) return false
            if (region != other.region) return false

            return true
        }

        // Uses the same four fields as equals, with null counting as 0, so equal locations always
        // produce equal hashes.
        override fun hashCode(): Int {
            var result = latLng.hashCode()
            result = 31 * result + (addressLine?.hashCode() ?: 0)
            result = 31 * result + (city?.hashCode() ?: 0)
            result = 31 * result + (region?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Location(latLng=$latLng, addressLine=$addressLine, city=$city, region=$region)"
        }

        companion object CREATOR : Parcelable.Creator<Location> {
            override fun createFromParcel(parcel: Parcel?): Location {
               val latLng = parcel!!.readParcelable<GeoPoint>(GeoPoint::class.java.classLoader)
               val address = parcel.readString()
               val city = parcel.readString()
               val region = parcel.readString()
                return Location(latLng!!, address, city, region)

            }

            override fun newArray(size: Int): Array<Location?> {
                return arrayOfNulls(size)
            }
        }
    }


    /**
     * Kept as an array because markImageDeleted rebuilds the whole value on each change; it is
     * only sent when an existing ad is being edited.
     */
    private val existingImagesDeletedIds: LiveData<Array<Int /*adImageId*/>>
        get() = this.savedStateHandle.getLiveData("existingImagesDeletedIds")

    val expandedContactInfo: LiveData<Boolean>
        get() = this.savedStateHandle.getLiveData("expandedContactInfo")

    /**
     * Stored as plain Parcelables, so every reader casts each element to AdImageReadyForUpload.
     */
    val adImages: LiveData<Array<Parcelable/*AdImageReadyForUpload*/>>
        get() = this.savedStateHandle.getLiveData("adImages")

    val location: LiveData<Location>
        get() = this.savedStateHandle.getLiveData("location")

    val adUserName: LiveData<String>
        get() = this.savedStateHandle.getLiveData("adUserName")

    val adPhone: LiveData<String>
        get() = this.savedStateHandle.getLiveData("adPhone")

    val reserved: LiveData<Boolean>
        get() = this.savedStateHandle.getLiveData("reserved")

    val selectedCategory: LiveData<Int>
        get() = this.savedStateHandle.getLiveData("selectedCategory")

    val adTitle: LiveData<String>
        get() = this.savedStateHandle.getLiveData("adTitle")

    val adDescription: LiveData<String>
        get() = this.savedStateHandle.getLiveData("adDescription")

    val adEmail: LiveData<String>
        get() = this.savedStateHandle.getLiveData("adEmail")

    val adId: LiveData<Int>
        get() = this.savedStateHandle.getLiveData("adId")

    /**
     * Written only by applyContactInfo, from the fetched user profile.
     */
    public val contactSummary: LiveData<String>
        get() = this.savedStateHandle.getLiveData("contactSummary")

    private fun setAdIdInternal(adId: Int) {
        this.savedStateHandle["adId"] = adId
    }

    private fun setContactSummaryInternal(contactSummary: String) {
        this.savedStateHandle["contactSummary"] = contactSummary
    }

    private fun applyContactInfo(userProfile: UserProfile) {
        this.contactInfo.value = userProfile
        // Null profile fields become empty strings, and joinContactInfo then drops them as blank.
        val name = userProfile.name ?: ""
        val phones = userProfile.phone ?: ""
        val email = userProfile.email ?: ""
        // For example, name Ann, a null phone and email E give the summary "Ann\nE".
        this.setContactSummaryInternal(this.joinContactInfo(name, phones, email))
    }

    // one line per non-blank part
    private fun joinContactInfo(adUserName : String, adPhone : String, adEmail : String) = arrayOf(
        adUserName,
        adPhone,
        adEmail
    ).filter { !it.isNullOrBlank() }.joinToString("\n")

    public fun setAdDescription(value: String) {
        this.savedStateHandle["adDescription"] = value
    }

    public fun setAdEmail(adEmail: String?) {
        this.savedStateHandle["adEmail"] = adEmail
    }

    /** Whether an ad is edited follows from adId (loadAd), which is what submit reads. */
    public fun setEditMode(editMode: Boolean) {
        this.savedStateHandle["editMode"] = editMode
    }

    public fun setExpandedContactInfo(expandedContactInfo: Boolean) {
        this.savedStateHandle["expandedContactInfo"] = expandedContactInfo
    }

    public fun setAdImages(value: Array<AdImageReadyForUpload>) {
        this.savedStateHandle["adImages"] = value
    }

    /**
     * Arguments that are given take precedence; reverse geocoding only fills city or region when
     * the caller leaves them out.
     */
    public fun setLocation(latLng: GeoPoint, address: String?, city: String? = null, region: String? = null) {
        var fcity = city
        var fregion = region
        // A single lookup covers both fields. For example, if city is given and region is null,
        // the lookup runs but only its region is used.
        val info = if (city == null || region == null) {
            AdUtils.reverseGeocode(this.context, latLng)
        } else {
             null
        }
        if (fcity == null) {
            fcity = info?.city
        }
        if (fregion == null) {
            fregion = info?.region
        }

        val loc = Location(latLng, address, fcity, fregion)
        this.savedStateHandle["location"] = loc
    }

    public fun setAdUserName(adUserName: String?) {
        this.savedStateHandle["adUserName"] = adUserName
    }

    public fun setAdPhone(adPhone: String?) {
        this.savedStateHandle["adPhone"] = adPhone
    }

    public fun setReserved(reserved: Boolean) {
        this.savedStateHandle["reserved"] = reserved
    }

    public fun setSelectedCategory(categoryId: Int) {
        this.savedStateHandle["selectedCategory"] = categoryId
    }

    public fun setAdTitle(value: String) {
        this.savedStateHandle["adTitle"] = value
    }

    public fun markImageDeleted(adImageId: Int) {
        // A LinkedHashSet drops duplicates and keeps insertion order. Marking 3 and then 5 stores
        // [3, 5]; marking 3 again leaves it unchanged.
        val pendingIds = this.existingImagesDeletedIds.value?.toMutableSet() ?: LinkedHashSet()
        pendingIds.add(adImageId)
        savedStateHandle["existingImagesDeletedIds"] = pendingIds.toTypedArray()
    }

    private fun hasAdId(): Boolean {
        return adId.value != null
    }

    /**
     * Answers whether the form differs from its starting point: an empty form for a new ad, or
     * editingAd when editing.
     */
    fun hasUnsavedChanges(): Boolean {
        val editingAd = this.editingAd
        // For a new ad, any image, title, description, location or category counts as a change,
        // while contact fields are only checked further down.
        if (editingAd == null) {
            // new ad but something is present
            if (
                !adImages.value.isNullOrEmpty() ||
                !adTitle.value.isNullOrEmpty() ||
                !adDescription.value.isNullOrEmpty() ||
                location.value != null ||
                selectedCategory.value != null
            ) {
                return true
            }
        } else {
            // editing Ad, something is different
            if (
                adImages.value.let { when {
                    // When the image list is unset, it counts as changed only if the edited ad had
                    // images.
                    it != null -> run {
                        !hasSameImages(editingAd.images, it.map { it as AdImageReadyForUpload })
                    }
                    else -> editingAd.images.isNotEmpty()
                }}
            ) {
                return true
            }

            if (GeoUtils.textDiffers(editingAd.title, adTitle.value)) return true
            if (GeoUtils.textDiffers(editingAd.description, adDescription.value)) return true
            // Only the coordinates are compared, so a change to just the address, city or region
            // is not reported here.
            location.value?.let { loc ->
                if (loc.latLng.latitude != editingAd.locationLatitude || loc.latLng.longitude != editingAd.locationLongitude) return true
            }
            selectedCategory.value?.let { catId ->
                if (catId != editingAd.category) return true
            }
        }
        // Rebuilds the summary from the current contact fields and compares it with the stored
        // summary, the same way applyContactInfo builds it.
        var adUserName = this.adUserName.value ?: ""
        var adPhone = this.adPhone.value ?: ""
        var adEmail = this.adEmail.value ?: ""
        var newContactSummary = joinContactInfo(adUserName, adPhone, adEmail)
        // the contact summary only counts while the contact info is expanded
        if (expandedContactInfo.value == true && contactSummary.value != null) {
            if (contactSummary.value != newContactSummary) {
                return true
            }
        }
        return false
    }

    /**
     * Order is ignored. Lists of different sizes differ, and any image without data (a new local
     * file) makes the lists differ at once. Otherwise each server image is removed from A's set,
     * and the lists match only if nothing is left over.
     */
    private fun hasSameImages(adA_images: Collection<AdImage>, adB_images: Collection<AdImageReadyForUpload>): Boolean {
        if (adA_images.size != adB_images.size) {
            return false
        }
        val sameImagesA = mutableSetOf<AdImage>()
        sameImagesA.addAll(adA_images)
        adB_images.forEach { image ->
            val adImage = image.data ?: return false
            sameImagesA.remove(adImage)
        }
        return sameImagesA.isEmpty()
    }

    /**
     * Local files are the images with no server data and a non-null text, and that text is used as
     * the local file name.
     */
    private fun uploadImagesThenSubmit(): Completable {
        // local files of new images that are not on the server yet
        val filesToUploadNames = adImages.value
            ?.map { it as AdImageReadyForUpload }
            ?.filter { it.data == null && it.text != null }
            ?.map { it.text!! }
            ?.toTypedArray()

        // Name and email must be present. If either is missing, the profile is requested so the
        // form can be filled, and the returned Completable fails at once.
        if (adUserName.value.isNullOrEmpty()) {
            this.loadContactInfo()
            return Completable.error(Throwable("Required fields are empty"))
        }
        if (adEmail.value.isNullOrEmpty()) {
            this.loadContactInfo()
            return Completable.error(Throwable("Required fields are empty"))
        }

        // With nothing to upload, submitAd is called directly. Otherwise the upload, which
        // requires a title, runs first.
        return if (filesToUploadNames.isNullOrEmpty()) {
            // submit
            submitAd(null)
        } else {
            val uploadInfo = joomlaApi.uploadImages(adTitle.value!!, filesToUploadNames).observeOn(AndroidSchedulers.mainThread())
            // The i-th returned name is paired with the i-th local file. For example, files
            // [a.jpg, b.jpg] and returned [t1, t2] give (a.jpg, t1) and (b.jpg, t2).
            uploadInfo.flatMapCompletable { tmpImages ->
                submitAd(tmpImages.mapIndexed { i, s -> Pair(filesToUploadNames[i], s) }.toTypedArray())
            }
        }
    }

    // fileToUploadToRemoteFileName pairs each local file with its uploaded temporary name
    private fun submitAd(fileToUploadToRemoteFileName: Array<Pair<String, String>>?): Completable {
        val editedAdId = adId.value
        // Keeps the form's image order. Each image becomes (null, uploaded name) if it is new, or
        // (server id, null) if it already exists. For example, [server 7, new a.jpg] becomes [(7,
        // null), (null, t1)].
        val encodedExistingImages = adImages.value?.let {
            it.map { it as AdImageReadyForUpload }.map { it ->
                 if (it.data == null) {
                     // new image
                     val remoteName =
                         fileToUploadToRemoteFileName!!.firstOrNull { ftutrn ->
                             ftutrn.first == it.text
                         }!!
                     Pair<Int?, String?>(null, remoteName.second)
                 } else {
                     // image existing on server
                     Pair<Int?, String?>(it.data!!.id, null)
                 }
            }
        }?.toTypedArray()
        // Location, category, title, description, email and name must all be set before
        // submitting, since each is read with !!.
        val loc = location.value!!
        val address = loc.addressLine
        // The coordinates are sent as Float values.
        val latitude = loc.latLng.latitude.toFloat()
        val longitude = loc.latLng.longitude.toFloat()
        val city = loc.city
        val region = loc.region
        val categoryId = selectedCategory.value!!
        val title = adTitle.value!!
        val description = adDescription.value!!
        val images = fileToUploadToRemoteFileName?.map { it.second }?.toTypedArray()
        val existingImages = emptyArray<String>()
        // Deleted ids and the reserved flag are only sent when an ad id exists, that is, when
        // editing. A new ad sends null for both.
        val existingImagesDeletedIds = if (hasAdId()) this.existingImagesDeletedIds.value else null
        val userEmail = adEmail.value!!
        val userName = adUserName.value!!
        val userPhone = adPhone.value

        var reserved = if (hasAdId()) this.reserved.value else null

        val submission = AdSubmissionInfo(
            title,
            description,
            images,
            existingImages,
            encodedExistingImages,
            existingImagesDeletedIds,
            latitude,
            longitude,
            address,
            categoryId,
            city,
            region,
            userName,
            userEmail,
            userPhone,
            reserved
        )
        // The ad id decides between create and update, and it is set only by loadAd.
        return if (editedAdId == null) {
            joomlaApi.submitNewAd(submission).let {
                it.observeOn(AndroidSchedulers.mainThread())
            }.doOnComplete {
                // Runs only when the server call completes, so nothing is cleared when a
                // submission fails.
                this.imageStore.clearDirectory()
            }
        } else {
            joomlaApi.updateAd(submission, editedAdId).let {
                it.observeOn(AndroidSchedulers.mainThread())
            }.doOnComplete {
                this.imageStore.clearDirectory()
            }
        }
    }

    /**
     * Copies the fetched ad into the saved state. Nullable fields that are absent are skipped, so
     * any values already set for them stay in place.
     */
    public fun loadAd(adId: Int) {
        addDisposable(disposables, joomlaApi.getAd(adId).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                this.editingAd = it
                this.setAdIdInternal(it.adId)
                this.setSelectedCategory(it.category)
                it.title?.let { this.setAdTitle(it) }
                it.description?.let { this.setAdDescription(it) }
                // A location is only restored when the address and both coordinates are present.
                // Because city and region are passed in, setLocation geocodes only if either of
                // them is null.
                if (it.locationAddress != null && it.locationLatitude != null && it.locationLongitude != null) {
                    this.setLocation(GeoPoint(it.locationLatitude!!, it.locationLongitude!!), it.locationAddress, it.city, it.region)
                }
                it.phone?.let { this.setAdPhone(it) }
                it.userName?.let { this.setAdUserName(it) }
                it.email?.let { this.setAdEmail(it) }
                it.reserved?.let { this.setReserved(it) }
                // Server images are wrapped with null text, which marks them as already uploaded
                // for uploadImagesThenSubmit and submitAd.
                this.setAdImages(it.images.map{ AdImageReadyForUpload(it, null) }.toTypedArray())
            }, {

            }))
    }

    /**
     * Returns false without doing anything while a submission is running, and true once a new one
     * has started. Both callbacks run on the main thread and clear the flag first.
     */
    public fun submit(successCb: () -> Unit, errorCb: () -> Unit): Boolean {
        if (this.submitting) {
            return false
        }
        this.pendingSubmit?.dispose()
        this.submitting = true
        pendingSubmit = uploadImagesThenSubmit().observeOn(AndroidSchedulers.mainThread()).let {
            it.subscribe({
                this.submitting = false
                successCb()
            }, {
                this.submitting = false
                errorCb()
            })
        }
        return true
    }

    /**
     * Disposes the subscriptions that loadAd added to the composite.
     */
    override fun onCleared() {
        this.disposables.dispose()
    }

    /**
     * The profile request runs only while contactInfo is still null, and any earlier request still
     * in flight is disposed before a new one starts.
     */
    public fun loadContactInfo() {
        // contact info is fetched only once
        this.contactInfo.value?.let { return }
        this.contactInfoSubscription?.dispose()
        this.contactInfoSubscription = joomlaApi.getUserInfo(-1).observeOn(AndroidSchedulers.mainThread()).let {
            it.subscribe({ info ->
               this.applyContactInfo(info)
            }, {

            })
        }
    }
}
