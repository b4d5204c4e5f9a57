/*
 * Keeps a push-notification account on the server in step with the app's ad filters, using Volley
 * requests wrapped as Rx Completables. The init block copies credentials from each segment config
 * into the shared cookieStorage and pushes a URL prefix into prefixSubject. Every request first
 * takes the latest prefix from that subject, so calls wait until a config has arrived.
 * updateFilters checks the session, falls back to login and then to token registration, and only
 * then posts the enabled filters.
 */
package ixridex

import android.net.Uri

import com.android.volley.Request
import com.android.volley.RequestQueue

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import org.json.JSONException
import org.json.JSONObject

import app.segments.AppSettings
import app.segments.SegmentConfigStore

import sk.fennorix.location.addDisposable
import sk.fennorix.dzo.data.AdFilter
import sk.fennorix.dzo.push_cloud_api.PushIdProvider

class IxriDexApi(
        private val segmentConfigurationManager : SegmentConfigStore,
        private val queue : RequestQueue,
        private val idProvider : PushIdProvider,
        settings: AppSettings
) {
    private val cookieStorage = CookieRequest.CookieStorage()
    private val prefixSubject = BehaviorSubject.create<String>()
    private val disposables = CompositeDisposable()

    // numeric token type sent to the server
    private val tokenType = when(idProvider.provider) {
        PushIdProvider.ProviderKind.Huawei -> 1
        PushIdProvider.ProviderKind.Google -> 2
    }

    /**
     * BehaviorSubject replays its latest prefix, so a subscriber added after the config arrived
     * gets a Unit at once, and another one for each later config.
     */
    public val ready : Observable<Unit> = prefixSubject.map { Unit }

    init {
        disposables.addDisposable(
                segmentConfigurationManager
                        .observeConfig()
                        .observeOn(AndroidSchedulers.mainThread())
                        .map{it.ixriDexApiCredentials}
                        .doOnNext {
                            cookieStorage.username = it.username
                            cookieStorage.password = it.password
                            // The prefix joins base and segment with a slash: base "B" and segment
                            // "S" give "B/S", so the session check then calls
                            // "B/S/v1/notif/users/current".
                            prefixSubject.onNext(it.base + "/" + it.notifSegment)
                        }
                        .subscribe())
    }

    /**
     * firstOrError takes the current prefix or waits for the first one, and the request is built
     * and queued only on subscription, not when this method is called.
     */
    private fun isLoggedIn(): Completable =
            prefixSubject.firstOrError().flatMapCompletable { prefix -> Completable.create {
                val url = prefix + "/v1/notif/users/current"
                val rq = CookieRequest(
                        Request.Method.GET,
                        url,
                        { semanticResponse ->
                            // a user id in the answer means the session is valid
                            try {
                                val json = JSONObject(semanticResponse)
                                // getInt throws JSONException when "id" is absent or not a number,
                                // and the catch turns that into the error that makes
                                // ensureRegistered fall back to login.
                                val id = json.getInt("id")
                                it.onComplete()
                            } catch (e : JSONException) {
                                it.onError(Throwable("Unexpected response"))
                            }
                        },
                        { error ->
                            it.onError(error)
                        }, cookieStorage
                )
                // The tag lets queue.cancelAll("IxriDexApi") drop pending calls of this kind
                // together.
                rq.setTag("IxriDexApi")
                queue.add(rq)
                // Disposing the subscriber cancels the Volley request, so neither listener fires
                // afterwards.
                it.setCancellable { rq.cancel() }
            }}

    private fun login() =
            prefixSubject.firstOrError().flatMapCompletable { prefix ->
                idProvider.tokenFlow.flatMapCompletable { token -> Completable.create {
                    // Uri.encode escapes characters such as ':' so the token stays one path
                    // segment: token "a:b" with type 2 becomes ".../session/a%3Ab?tokenType=2".
                    // Any successful response completes the call.
                    val url = prefix + "/v1/notif/session/" + Uri.encode(token) + "?tokenType=" + tokenType
                    val rq = CookieRequest(
                            Request.Method.GET,
                            url,
                            { semanticResponse ->
                                it.onComplete()
                            },
                            { error ->
                                it.onError(error)
                            }, cookieStorage
                    )
                    rq.setTag("IxriDexApi")
                    queue.add(rq)
                    it.setCancellable { rq.cancel() }
                }}}

    private fun registerToken() =
            prefixSubject.firstOrError().flatMapCompletable { prefix ->
                idProvider.tokenFlow.flatMapCompletable { fcmToken -> Completable.create {
                    // A registration request is made for each token that tokenFlow emits, with
                    // token and type sent in the JSON body.
                    val url = prefix + "/v1/notif/users/new"
                    val rq = RegisterTokenRequest(
                            url,
                            { semanticResponse ->
                                it.onComplete()
                            },
                            { error ->
                                it.onError(error)
                            },
                            fcmToken,
                            tokenType,
                            cookieStorage
                    )
                    rq.setTag("IxriDexApi")
                    queue.add(rq)
                    it.setCancellable { rq.cancel() }
                }}}

    private fun setFilters(filters : List<AdFilter>) : Completable =
            prefixSubject.firstOrError().flatMapCompletable { prefix -> Completable.create {
                val url = prefix + "/v1/notif/set"
                val rq = SetFiltersRequest(
                        filters,
                        url,
                        { semanticResponse ->
                            it.onComplete()
                        },
                        { error ->
                            it.onError(error)
                        },
                        cookieStorage
                )
                // This tag differs from the session calls' tag, so filter updates can be cancelled
                // on their own.
                rq.setTag("IxriDexApi/updateFilters")
                queue.add(rq)
                it.setCancellable { rq.cancel() }
            }}

    /**
     * If the session check fails, login is tried, and the token is registered only if login also
     * fails. A step that succeeds skips the rest, and downstream work moves to the main thread.
     */
    private fun ensureRegistered() : Completable =
        isLoggedIn()
                .onErrorResumeNext { login() }
                .onErrorResumeNext { registerToken() }
                .observeOn(AndroidSchedulers.mainThread())


    /**
     * Disabled filters are dropped before sending, so with none enabled an empty JSON array is
     * posted. setFilters starts only after ensureRegistered completes, and any error ends the
     * chain.
     */
    fun updateFilters(filters: List<AdFilter>) : Completable =
            ensureRegistered().andThen(setFilters(filters.filter { it.enabled }))
}
