/*
 * Wraps a Volley RequestQueue in RxJava Singles and Completables for a Joomla-backed ads server
 * whose base URL comes from the current segment configuration. Each call builds a request inside a
 * create block, adds it to the queue, completes the emitter from the request's success or error
 * listener, and cancels the request when the subscriber disposes. Authenticated calls first get a
 * token from Android's AccountManager for the account named by the account name provider, and
 * retry once after invalidating that token when the server rejects it. Registration needs a
 * registration token first, which is reused until it is consumed or rejected. The registration
 * token, the logged-in user's profile and a short-lived cache of that user's ads persist between
 * calls, and reset clears all three.
 */
package app.joomla

import android.accounts.AccountManager
import android.accounts.AccountManagerFuture
import android.accounts.AuthenticatorException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import app.segments.AccountNameProvider
import app.segments.AdImage
import app.segments.AppSettings
import app.segments.Segment
import app.segments.SegmentConfigStore
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import ad.store.Ad
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import converters.ImageListParser
import network.models.AdSubmissionInfo
import network.models.AdsService
import network.models.ContactMessage
import network.models.RegistrationInfo
import accounts.AccountUtils
import org.json.JSONException
import org.json.JSONObject
import app.network.AuthenticatedRequest
import app.network.ContactRequest
import app.network.ContentSyncRequest
import app.network.ImageUploadRequest
import app.network.JsonRequest
import app.network.ListingUpdateRequest
import app.network.LoginRequest
import app.network.ProfileRequest
import app.network.UserUpdateRequest
import ads.ConfigApi
import app.text.TextNormalizer
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

/**
 * Serves both the config and ads service interfaces; the context is used for the account manager,
 * debug toasts and launching the authenticator's login activity.
 */
class JoomlaApi(private val context: Context,
                private val queue: RequestQueue,
                private val settings: AppSettings,
                private val segmentConfigurationManager: SegmentConfigStore,
                private val loggedInUserProvider: AccountNameProvider) :
                ConfigApi, AdsService {
    /**
     * This is kept between calls until a registration succeeds, or until one fails with an error
     * other than com.android.volley.NetworkError.
     */
    private var registerToken: String? = null
    /**
     * Set only when getUserInfo(-1) succeeds, read by getCachedUserInfo, and cleared by reset.
     */
    private var userProfile: ProfileRequest.UserProfile? = null
    /**
     * When true, cancelAllRequests shows a toast with the number of requests it matched.
     */
    private var debug = false
    private val accountManager = AccountManager.get(context)
    /**
     * Read on every access, so requests built after a segment switch go to the new server while
     * requests already queued keep their old URL.
     */
    private val baseUrl: String
        get() = segmentConfigurationManager.current.joomlaUrl

    /**
     * A non-empty cached token is returned without a network call; an empty string counts as
     * absent and triggers a new request whose result is stored for later calls.
     */
    private fun getRegisterToken(): Single<String> {
        val token = registerToken
        if (!token.isNullOrEmpty()) {
            return Single.just(token)
        }
        return requestRegisterToken()
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { setRegisterToken(it) }
    }

    /**
     * POSTs to the register endpoint and yields the "token" field; after 5 seconds the timeout
     * disposes the emitter, which cancels the Volley request through the cancellable.
     */
    private fun requestRegisterToken(): Single<String> {
        return Single.create<String> { emitter ->
            val url = "$baseUrl/api/users/register"
            val request = object : JsonRequest<String>(Request.Method.POST, url,
                    { token -> emitter.onSuccess(token) },
                    { error -> emitter.onError(error) }) {
                override fun parseData(data: JSONObject): String {
                    return data.getString("token")
                }
            }

            queue.add(request)
            emitter.setCancellable { request.cancel() }
        }
                .timeout(5, TimeUnit.SECONDS)
    }

    /**
     * The username and account checks run immediately when this is called, not on subscription;
     * only the getAuthToken call in the returned Single runs per subscription, so a retry asks the
     * AccountManager again for the same account.
     */
    private fun fetchAuthToken(): Single<String> {
            val accounts = accountManager
                    .getAccountsByType(AccountUtils.accountType(segmentConfigurationManager.current.joomlaAuthServer))
            val username = loggedInUserProvider.getAccountName()
            if (username.isNullOrEmpty()) {
                return Single.error(Exception("Not logged in"))
            }

            // Without any account of the auth server's type, the stored account name is cleared so
            // later calls fail fast.
            if (accounts.isEmpty()) {
                loggedInUserProvider.clearAccountName()
                return invalidateToken().andThen(Single.error<String>(Exception("No accounts")))
            }
            else {
                // The account is matched by exact name against the provider's stored account name.
                val me = accounts.find { a -> a.name == loggedInUserProvider.getAccountName() }
                if (me == null) {
                    loggedInUserProvider.clearAccountName()
                    return Single.error(Exception("No matching account"))
                }
                else {
                    // notifyAuthFailure is false, so a required sign-in comes back as an intent in
                    // the result bundle instead of a notification; with a null handler the
                    // callback runs on the main thread.
                    return Single.create<String> { emitter ->
                        val accountFuture = accountManager
                                .getAuthToken(me, "Full access", null, false,
                                        { handleAccountFuture(emitter, it) },
                                        null)
                        // Cancelling the future does not interrupt a running authenticator.
                        emitter.setCancellable { accountFuture.cancel(false) }
                    }
                            .subscribeOn(Schedulers.newThread())
                }
            }
    }

    /**
     * Turns the finished AccountManager future into exactly one emitter result: cancellation, an
     * exception, a login intent, a missing token or the token itself.
     */
    private fun handleAccountFuture(emitter: SingleEmitter<String>,
                                    accountFuture: AccountManagerFuture<Bundle>) {
        if (accountFuture.isCancelled) {
            emitter.tryOnError(Throwable("Cancelled"))
            return
        }

        val result: Bundle
        try {
            // The callback runs after the future is done, so reading result here does not block.
            result = accountFuture.result
        } catch (e: Throwable) {
            // A rejected password clears the stored account name, so the next fetchAuthToken fails
            // with "Not logged in" instead of asking again.
            if (e is AuthenticatorException && e.message == "Invalid password") {
                loggedInUserProvider.clearAccountName()
            }
            emitter.tryOnError(e)
            return
        }

        // The authenticator asks for credentials first
        val launch = result.getParcelable<Intent>(AccountManager.KEY_INTENT)
        if (launch != null) {
            // NEW_TASK is required because the context may not be an Activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(launch)
            // The call still fails; the caller has to try again after the user signs in.
            emitter.onError(Exception("Starting login activity"))
        } else {
            val token = result.getString(AccountManager.KEY_AUTHTOKEN, null)
            if (token == null) {
                Log.e("JoomlaApi", "No token!")
                emitter.tryOnError(Exception("There is no token!"))
            } else {
                emitter.onSuccess(token)
            }
        }
    }

    /**
     * The filter accepts every request, so all queued and in-flight requests are cancelled; the
     * counter records how many were matched.
     */
    fun cancelAllRequests() {
        var cancelledAdsCount = 0
        queue.cancelAll(RequestQueue.RequestFilter {
            cancelledAdsCount++
            true
        })

        if (debug && cancelledAdsCount > 0) {
            Toast.makeText(context,
                    "not cancelled requests $cancelledAdsCount",
                    Toast.LENGTH_LONG)
                    .show()
        }
    }

    // Retries a failed call once more, after dropping the auth token, when the server rejected that token
    private val invalidateOnce: (Flowable<Throwable>) -> Flowable<Single<Unit>> = { errors ->
            val tries = AtomicInteger(1)
            errors.flatMap<Single<Unit>> { e ->
                if (tries.decrementAndGet() < 0) {
                    // tries starts at 1 for each subscription: the first error brings it to 0 and
                    // reaches the checks below, and a second error brings it to -1 and is passed
                    // on here, so at most one retry happens.
                    Flowable.error<Single<Unit>>(e)
                } else if (e.cause is JsonRequest.NotAuthorizedError) {
                    // Only an authorization failure, wrapped as the error's cause, leads to a
                    // retry; the emitted item makes retryWhen resubscribe after the cached token
                    // is invalidated, so the next getAuthToken has to produce a fresh one.
                    invalidateToken().toSingle { Single.just(Unit) }.toFlowable()
                } else {
                    Flowable.error<Single<Unit>>(e)
                }
            }
        }

    /**
     * Fetches the current token and invalidates it on the main thread, completing only after
     * invalidation; if fetching the token fails, the Completable fails with that error.
     */
    private fun invalidateToken(): Completable {
        return fetchAuthToken()
                .flatMapCompletable { t ->
                    Completable.create { c ->
                        AndroidSchedulers.mainThread().scheduleDirect {
                            accountManager.invalidateAuthToken(AccountUtils.accountType(segmentConfigurationManager.current.joomlaAuthServer), t)
                            c.onComplete()
                        }
                    }
                }
    }

    /**
     * True once a segment has been chosen in the settings.
     */
    override val isConnected: Boolean
        get() = settings.segment != null

    override fun fetchConfig(): Single<JSONObject> {
        return fetchConfigRequest("$baseUrl/rekal/config-android.json", "adconfig")
    }

    private fun fetchConfigRequest(url: String, tag: String): Single<JSONObject> {
        return Single.create { emitter ->
            val request = StringRequest(url,
                    { response ->
                        try {
                            emitter.onSuccess(JSONObject(response))
                        } catch (e: JSONException) {
                            emitter.onError(e)
                        }
                    },
                    { error -> emitter.onError(error) })

            // 5 second timeout, no retries, no backoff.
            request.setRetryPolicy(DefaultRetryPolicy(5 * 1000, 0, 0F))
            // The tag lets queue-wide cancellation by tag reach config requests.
            request.setTag(tag)

            queue.add(request)
            emitter.setCancellable { request.cancel() }
        }
    }

    /**
     * The email is URL-encoded, so characters such as '+' or '&' stay inside the query value; the
     * result is the response's "available" flag.
     */
    override fun isEmailAvailable(email: String): Single<Boolean> {
        return Single.create<Boolean> { emitter ->
            val url = "$baseUrl//api/users/emailisavailable?email=${URLEncoder.encode(email, "UTF-8")}"

            val request = object : JsonRequest<Boolean>(Request.Method.GET, url,
                    { response -> emitter.onSuccess(response) },
                    { error -> emitter.onError(error) }) {
                override fun parseData(data: JSONObject): Boolean {
                    return data.getBoolean("available")
                }
            }

            queue.add(request)
            emitter.setCancellable { request.cancel() }
        }
                .timeout(5, TimeUnit.SECONDS)
    }

    /**
     * The registration token is cleared only after a successful registration, so the next
     * registration requests a new one.
     */
    override fun registerUser(info: RegistrationInfo): Single<Int> {
        return getRegisterToken()
                .flatMap { token ->
                    registerUserRequest(info, token)
                            .doOnSuccess { setRegisterToken(null) }
                }
    }

    /**
     * Posts the registration form with the registration token and yields the new user's "id"
     * field; a missing or empty phone is left out of the form.
     */
    private fun registerUserRequest(info: RegistrationInfo, registrationToken: String): Single<Int> {
        return Single.create<Int> { emitter ->
            val url = "$baseUrl/api/users/user"
            val register = object : JsonRequest<Int>(Request.Method.POST, url,
                    { id -> emitter.onSuccess(id) },
                    { error ->
                        // Only a failure of this kind keeps the registration token for another attempt
                        if (error !is com.android.volley.NetworkError) {
                            // Any other failure means the token may be spent or rejected, so the
                            // next attempt fetches a new one.
                            registerToken = null
                        }
                        emitter.onError(error)
                    }) {
                override fun parseData(data: JSONObject): Int {
                    try {
                        return data.getInt("id")
                    } catch (e: JSONException) {
                        throw Exception("Server does not return user id on register('id')")
                    }
                }

                override fun getParams(): MutableMap<String, String> {
                    // Starts from the parent's parameters when there are any, and the fields below
                    // overwrite entries with the same keys.
                    val params: MutableMap<String, String> = super.getParams() ?: LinkedHashMap()
                    params["email"] = info.email
                    params["password"] = info.password
                    params["name"] = info.name
                    val phone = info.phone
                    if (!phone.isNullOrEmpty()) {
                        params["phone"] = phone
                    }
                    params["registrationToken"] = registrationToken
                    return params
                }
            }

            // Tagged with the same endpoint path as the profile request.
            register.setTag("/api/users/user")
            queue.add(register)
            emitter.setCancellable { register.cancel() }
        }
                .timeout(5, TimeUnit.SECONDS)
    }

    /**
     * Signs in by sending a Google ID token.
     */
    fun loginWithIdToken(idToken: String): Single<String> {
        return loginRequest { request -> request.googleIdToken = idToken }
    }

    fun loginWithFacebook(fbid: String, fbtoken: String): Single<String> {
        return loginRequest { request ->
            request.fbId = fbid
            request.fbToken = fbtoken
        }
    }

    fun login(username: String, password: String): Single<String> {
        return loginRequest { request ->
            request.username = username
            request.password = password
        }
    }

    /**
     * The callback fills the credential fields on the request before it is queued, so each public
     * login variant only sets its own fields; the Single yields what LoginRequest delivers, and
     * times out after 5 seconds.
     */
    private fun loginRequest(fillCb: (LoginRequest) -> Unit): Single<String> {
        return Single.create<String> { emitter ->
            val url = "$baseUrl/api/users/login"
            val request = LoginRequest(url,
                    { response -> emitter.onSuccess(response) },
                    { error -> emitter.onError(error) })
            fillCb(request)
            request.setTag("login")

            queue.add(request)
            emitter.setCancellable { request.cancel() }
        }
                .timeout(5, TimeUnit.SECONDS)
    }

    fun changeUserDetails(myUserId: String, name: String?, phone: String?): Single<Unit> {
        return changeUserInfo(myUserId, name, phone, null)
    }

    /**
     * The timeout covers both the token fetch and the request and is placed before retryWhen, so
     * each attempt gets its own 5 seconds; a rejected token is retried once through
     * invalidateOnce.
     */
    private fun changeUserInfo(myUserId: String, name: String?, phone: String?, password: String?): Single<Unit> {
        return fetchAuthToken()
                .flatMap { accessToken ->
                    Single.create<Unit> { emitter ->
                        val userRequest = UserUpdateRequest("$baseUrl/api/users/user/$myUserId",
                                { emitter.onSuccess(it) },
                                { error -> emitter.onError(error) })
                        userRequest.name = name
                        userRequest.phone = phone
                        userRequest.password = password
                        userRequest.token = accessToken
                        // 30 second timeout with no retries, applied to the request inside Volley.
                        userRequest.setRetryPolicy(Companion.defaultRetryPolicy())

                        queue.add(userRequest)
                        emitter.setCancellable { userRequest.cancel() }
                    }
                }
                .timeout(5, TimeUnit.SECONDS)
                .retryWhen { invalidateOnce(it) }
    }

    fun changeUserPassword(myUserId: String, password: String): Single<Unit> {
        return changeUserInfo(myUserId, null, null, password)
    }

    /**
     * The extension is whatever follows the last '.', compared case-sensitively: "a.jpg" passes,
     * "a.JPG" and a path without a dot are rejected before any request is made.
     */
    fun uploadImage(name: String, image: String): Single<String> {
        return Single.create { emitter ->
            val ext = image.substringAfterLast('.')
            if (ext != "jpg" && ext != "png") {
                emitter.onError(Exception("Invalid input images"))
                return@create
            }

            Log.v("JoomlaApi", "Uploading image $name $image")
            val imageRequest = ImageUploadRequest(Request.Method.POST,
                    "$baseUrl/?option=com_adsmanager&task=upload",
                    { response ->
                        try {
                            // The server's temporary file name in "tmpfile" is the result.
                            emitter.onSuccess(JSONObject(response).getString("tmpfile"))
                        } catch (e: JSONException) {
                            emitter.onError(Exception("Invalid tmp image upload response", e))
                        }
                    },
                    { _ ->
                        emitter.onError(Exception("Invalid input images"))
                    }).apply {
                // The uploaded name is the given name plus the local file's extension.
                addStringParam("name", "$name.$ext")
                addFileParam("file", image)
                addStringParam("with_exif", "true")
                setTag("imageupload")
            }

            queue.add(imageRequest)
            emitter.setCancellable { imageRequest.cancel() }
        }
    }

    /**
     * Each name gets a prefix of the current milliseconds followed by a random int seeded from
     * that time plus index * 53, e.g. index 2 at time 1000 uses seed 1106.
     */
    fun uploadImages(name: String, images: Array<String>): Single<List<String>> {
        val singles = images.mapIndexed { index, image ->
            uploadImage("" + Date().time + Random(Date().time + index * 53).nextInt() + "_" + name, image)
        }
        // concat uploads one image at a time in array order, so the result lists tmp names in the
        // same order; the first failure fails the whole call, and an empty array yields an empty
        // list.
        return Single.concat(singles).toList(images.size)
    }

    fun deleteAd(adId: Int): Single<Unit> {
        return fetchAuthToken()
                .flatMap { accessToken ->
                    Single.create<Unit> { emitter ->
                        val deleteRequest = object : AuthenticatedRequest<Unit>(Request.Method.DELETE,
                                "$baseUrl/api/ads/ad/$adId",
                                { emitter.onSuccess(it) },
                                { error -> emitter.onError(error) }) {
                            // The response body is ignored; success only means the server accepted
                            // the delete.
                            override fun parseData(data: JSONObject) {
                            }
                        }
                        deleteRequest.setRetryPolicy(Companion.defaultRetryPolicy())
                        deleteRequest.token = accessToken

                        queue.add(deleteRequest)
                        emitter.setCancellable { deleteRequest.cancel() }
                    }
                }
                .timeout(5, TimeUnit.SECONDS)
                .retryWhen { invalidateOnce(it) }
    }

    fun getAd(id: Int): Single<Ad> {
        return fetchAuthToken()
                .flatMap { accessToken ->
                    Single.create<Ad> { emitter ->
                        var url = "$baseUrl/api/ads/ad"
                        url = "$url/$id"
                        val adRequest = object : AuthenticatedRequest<Ad>(Request.Method.GET, url,
                                { ad -> emitter.onSuccess(ad) },
                                { error -> emitter.onError(error) }) {
                            override fun parseData(data: JSONObject): Ad {
                                // Fails with a NullPointerException during parsing when no segment
                                // is selected.
                                val segment = settings.segment!!
                                return parseAd(data, segment)
                            }
                        }
                        adRequest.token = accessToken

                        queue.add(adRequest)
                        emitter.setCancellable { adRequest.cancel() }
                    }
                }
                .timeout(5, TimeUnit.SECONDS)
                .retryWhen { invalidateOnce(it) }
    }

    fun getUserAds(): Single<Array<out Ad>> {
        return fetchAuthToken()
                .flatMap { accessToken ->
                    Single.create<Array<out Ad>> { emitter ->
                        val userAdsRequest = object : AuthenticatedRequest<Array<out Ad>>(Request.Method.GET,
                                "$baseUrl/api/ads/user",
                                { ads -> emitter.onSuccess(ads) },
                                { error -> emitter.onError(error) }) {
                            // Parses every ad and replaces the user's ad cache with the result,
                            // under the instance lock because getCachedAd reads it from other
                            // threads.
                            override fun parseData(data: JSONObject): Array<Ad> {
                                val segment = settings.segment!!
                                // A response without "contents" yields an empty array.
                                val contents = data.optJSONArray("contents") ?: return arrayOf()

                                val ads = ArrayList<Ad>()
                                val count = contents.length()
                                for (i in 0 until count) {
                                    val adJson = contents.getJSONObject(i)
                                    // Each ad may belong to another zone than the current segment
                                    val zone = Segment.valueOf(adJson.optString("zone", segment.name).uppercase())
                                    ads.add(parseAd(adJson, zone))
                                }

                                val adArray = ads.toTypedArray()
                                synchronized(this@JoomlaApi) {
                                    var newCache: UserAdsCache? = null
                                    if (adArray.isNotEmpty()) {
                                        // The cache is keyed by the first ad's userId; an empty
                                        // result leaves the cache null.
                                        val userId = adArray[0].userId
                                        if (userId != null) {
                                            newCache = UserAdsCache(userId, adArray)
                                        }
                                    }
                                    userAdsCache = newCache
                                }
                                return adArray
                            }
                        }
                        userAdsRequest.token = accessToken

                        queue.add(userAdsRequest)
                        emitter.setCancellable { userAdsRequest.cancel() }
                    }
                }
                .timeout(5, TimeUnit.SECONDS)
                .retryWhen { invalidateOnce(it) }
    }

    /**
     * Missing required fields (id, categoryId, pubDate, reserved, userId) throw JSONException,
     * while optional fields fall back to org.json defaults such as an empty string or false.
     */
    private fun parseAd(obj: JSONObject, segment: Segment): Ad {
        var images: List<AdImage> = emptyList()
        try {
            // The image array is turned back into a JSON string for ImageListParser.
            images = ImageListParser().parse(obj.getJSONArray("images").toString())
        } catch (e: Exception) {
            // An ad without a readable image list keeps an empty one
        }

        val location = obj.optJSONObject("location")
        val lat: Double?
        val lng: Double?
        val address: String?
        if (location != null) {
            // org.json's optDouble returns NaN, not null, when a key is missing inside a present
            // location object.
            lat = location.optDouble("lat")
            lng = location.optDouble("lng")
            address = location.optString("address")
        } else {
            lat = null
            lng = null
            address = null
        }

        // The search digest is title, description, user name and city joined without separators
        // and normalized for search.
        val digest = TextNormalizer.run { (obj.optString("title") + obj.optString("description") +
                obj.optString("name") + obj.optString("city")).normalizeForSearch() }
        val id = obj.getInt("id")
        val segmentName = segment.name
        val categoryId = obj.getInt("categoryId")
        val title = obj.optString("title")
        val description = obj.optString("description")
        val city = obj.optString("city", "")
        val pubDate = obj.getLong("pubDate")
        val reserved = obj.getBoolean("reserved")
        val phone = obj.optString("phone")
        val region = obj.optString("region")
        val userId = obj.getInt("userId")
        val userName = obj.optString("name")
        val link = obj.optString("link")
        val ad = Ad(0, id, segmentName, categoryId, title, description, city, region, phone,
                lat, lng, address, pubDate, userId, userName, reserved, images, link, digest)
        ad.email = obj.optString("email")
        ad.published = obj.optBoolean("published")
        ad.archived = obj.optBoolean("archived")
        return ad
    }

    private var userAdsCache: UserAdsCache? = null

    /**
     * Returns null when there is no cache, it has expired, it belongs to another user, or the ad
     * is not in it.
     */
    fun getCachedAd(userId: Int, adId: Int): Ad? {
        synchronized(this) {
            return userAdsCache?.findAd(userId, adId)
        }
     }

    fun getCachedUserInfo(): ProfileRequest.UserProfile? {
        synchronized(this) {
            return userProfile
        }
    }

    /**
     * Holds one user's ads together with the creation time in seconds.
     */
    class UserAdsCache(private val userId: Int, private val userAds: Array<Ad>) {
        private val timestamp = Date().time / 1000

        fun findAd(userId: Int, adId: Int): Ad? {
            val ads = getAdsForUser(userId) ?: return null
            return ads.find { it.adId == adId }
        }

        // Cached ads expire after two minutes
        fun getAdsForUser(id: Int): Array<Ad>? {
            val now = Date().time / 1000
            // A cache created at second 1000 still answers at 1120 and returns null from 1121 on.
            if (this.timestamp + 2 * 60 < now) {
                return null
            }

            if (id != userId) {
                return null
            }

            return userAds
        }
    }

    fun getImageUrl(image: String): String {
        return Companion.imageUrl(baseUrl, image)
    }

    /**
     * Drops what belongs to the previous segment: queued requests, the cached profile and ads, and
     * the registration token.
     */
    fun reset() {
        // Requests are cancelled first so that responses still in flight are not delivered for the
        // old segment.
        cancelAllRequests()
        userProfile = null
        userAdsCache = null
        registerToken = null
    }

    fun setRegisterToken(token: String?) {
        this.registerToken = token
    }

    /**
     * An id of -1 requests the logged-in user's own profile without an id parameter.
     */
    override fun getUserInfo(id: Int): Single<ProfileRequest.UserProfile> {
        return fetchAuthToken()
                .subscribeOn(Schedulers.io())
                .flatMap { token ->
                    Single.create<ProfileRequest.UserProfile> { emitter ->
                        val userUrl = "$baseUrl/api/users/user"
                        val url = if (id != -1) "$userUrl?id=$id" else userUrl
                        val profileRequest = ProfileRequest(url,
                                { profile -> emitter.onSuccess(profile) },
                                { error -> emitter.onError(error) })
                        profileRequest.setTag("/api/users/user")
                        profileRequest.token = token

                        queue.add(profileRequest)
                        emitter.setCancellable { profileRequest.cancel() }
                    }
                }
                .timeout(5, TimeUnit.SECONDS)
                .retryWhen { invalidateOnce(it) }
                .doOnSuccess { profile ->
                    // -1 asks for the logged in user, whose profile is kept
                    if (id == -1) {
                        synchronized(this) {
                            userProfile = profile
                        }
                    }
                }
    }

    /**
     * Creates an ad by posting to the ad endpoint without an id.
     */
    fun submitNewAd(info: AdSubmissionInfo): Completable {
        return submitAdInternal(info, null)
    }

    fun updateAd(info: AdSubmissionInfo, id: Int): Completable {
        return submitAdInternal(info, id)
    }

    /**
     * With an id the ad at that id is updated, otherwise a new ad is created; no Rx timeout is
     * applied here, so the request's 30 second policy bounds each attempt.
     */
    private fun submitAdInternal(info: AdSubmissionInfo, id: Int?): Completable {
        return fetchAuthToken()
                .flatMapCompletable { token ->
                    Completable.create { emitter ->
                        var url = "$baseUrl/api/ads/ad"
                        if (id != null) {
                            url = "$url/$id"
                            synchronized(this) {
                                // An update makes the cached copy of the user's ads stale, so the
                                // cache is dropped before sending.
                                userAdsCache = null
                            }
                        }

                        val request = ListingUpdateRequest(url,
                                { emitter.onComplete() },
                                { error -> emitter.onError(error) })
                        request.setRetryPolicy(Companion.defaultRetryPolicy())
                        request.token = token
                        request.data = info

                        queue.add(request)
                        emitter.setCancellable { request.cancel() }
                    }
                }
                .retryWhen { invalidateOnce(it) }
    }

    /**
     * Unauthenticated check; a response without "active" counts as not published.
     */
    fun isAdPublished(id: Int): Single<Boolean> {
        return Single.create { emitter ->
            val request = StringRequest("$baseUrl/?option=com_jmobapp&task=isadpublished&id=$id",
                    { response ->
                        try {
                            emitter.onSuccess(JSONObject(response).optBoolean("active", false))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            emitter.onError(e)
                        }
                    },
                    { error -> emitter.onError(error) })

            queue.add(request)
            emitter.setCancellable { request.cancel() }
        }
    }

    /**
     * Sends the contact message without an auth token and times out after 5 seconds.
     */
    fun sendMessage(messageInfo: ContactMessage): Completable {
        return Completable.create { subscriber ->
            val request = ContactRequest("$baseUrl/api/ads/message",
                    { subscriber.onComplete() },
                    { error -> subscriber.onError(error) })
            request.setRetryPolicy(Companion.defaultRetryPolicy())
            request.contact = messageInfo

            queue.add(request)
            subscriber.setCancellable { request.cancel() }
        }
                .timeout(5, TimeUnit.SECONDS)
    }

    /**
     * Asks the feed endpoint for changes to the known ad ids since modificationDate; updated ads
     * are parsed with the given segment and deleted ids are passed through.
     */
    fun requestSegmentAds(ids: List<Int>, modificationDate: Long, segment: Segment): Single<AdsService.FeedDiffResponseData> {
        // Throws a NullPointerException when the call is made with no segment selected.
        val currentSegment = settings.segment!!
        // A segment that differs from the selected one fails at once, so feed data is never stored
        // under the wrong segment.
        if (segment != currentSegment) {
            return Single.error(Throwable("Segment Incostintency"))
        }
        return Single.create { emitter ->
            val request = ContentSyncRequest("$baseUrl/dfeed.php",
                    { result ->
                        try {
                            val ads = result!!.updated.map { parseAd(it, segment) }
                            emitter.onSuccess(AdsService.FeedDiffResponseData(ads.toMutableList(), result.deleted.toMutableList(), currentSegment, result.modificationDate))
                        } catch (e: JSONException) {
                            emitter.onError(e)
                        }
                    },
                    { error -> emitter.onError(error) })
            request.contentIds = ids
            request.modificationDate = modificationDate
            request.setTag("/dfeed.php")

            queue.add(request)
            emitter.setCancellable { request.cancel() }
        }
    }

    companion object {
        /**
         * 30 second timeout, no retries, backoff multiplier 1.
         */
        private fun defaultRetryPolicy(): DefaultRetryPolicy {
            return DefaultRetryPolicy(30000, 0, 1.0f)
        }

        /**
         * For example, the name "a.jpg" becomes prefix + "/images/com_adsmanager/contents/a.jpg";
         * the name is not URL-encoded.
         */
        fun imageUrl(prefix: String, imageName: String): String {
            return "$prefix/images/com_adsmanager/contents/$imageName"
        }
    }
}
