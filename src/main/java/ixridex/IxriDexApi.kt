package ixridex

import android.net.Uri

import com.android.volley.Request
import com.android.volley.RequestQueue

import j9.b_2
import j9.o_2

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
    /**
     * One storage is shared by every request this instance builds.
     */
    private val cookieStorage = CookieRequest.CookieStorage2()
    private val prefixSubject = ga.a_2.N<String>()
    private val disposables = k9.a_2()

    // numeric token type sent to the server
    private val tokenType = when(idProvider.provider) {
        PushIdProvider.ProviderKind.Huawei -> 1
        PushIdProvider.ProviderKind.Google -> 2
    }

    public val ready : o_2<Unit> = prefixSubject.w { Unit }

    init {
        disposables.addDisposable(
                segmentConfigurationManager
                        .observeConfig()
                        .z(i9.b_2.c())
                        .w{it.ixriDexApiCredentials}
                        .m {
                            // Credentials are stored before the new prefix is pushed, so anything
                            // reacting to that prefix finds the matching username and password in
                            // place.
                            cookieStorage.username = it.username
                            cookieStorage.password = it.password
                            // Base "b" and segment "s" give the prefix "b/s".
                            prefixSubject.e(it.base + "/" + it.notifSegment)
                        }
                        .E())
    }

    private fun isLoggedIn(): b_2 =
            prefixSubject.q().s { prefix -> b_2.k {
                val url = prefix + "/v1/notif/users/current"
                val rq = CookieRequest(
                        Request.Method.GET,
                        url,
                        { semanticResponse ->
                            // a user id in the answer means the session is valid
                            try {
                                val json = JSONObject(semanticResponse)
                                // getInt throws JSONException when "id" is missing or not numeric,
                                // as does a body that is not JSON, so both end in "Unexpected
                                // response".
                                val id = json.getInt("id")
                                it.c()
                            } catch (e : JSONException) {
                                it.b(Throwable("Unexpected response"))
                            }
                        },
                        { error ->
                            it.b(error)
                        }, cookieStorage
                )
                // The tag lets queue.cancelAll("IxriDexApi") drop pending calls of this kind
                // together.
                rq.setTag("IxriDexApi")
                queue.add(rq)
                it.d { rq.cancel() }
            }}

    private fun login() =
            prefixSubject.q().s { prefix ->
                idProvider.tokenFlow.s { token -> b_2.k {
                    // The token goes into a path segment, so it is URL-encoded; "a/b" becomes
                    // "a%2Fb".
                    val url = prefix + "/v1/notif/session/" + Uri.encode(token) + "?tokenType=" + tokenType
                    val rq = CookieRequest(
                            Request.Method.GET,
                            url,
                            { semanticResponse ->
                                it.c()
                            },
                            { error ->
                                it.b(error)
                            }, cookieStorage
                    )
                    rq.setTag("IxriDexApi")
                    queue.add(rq)
                    it.d { rq.cancel() }
                }}}

    private fun registerToken() =
            prefixSubject.q().s { prefix ->
                idProvider.tokenFlow.s { fcmToken -> b_2.k {
                    val url = prefix + "/v1/notif/users/new"
                    val rq = RegisterTokenRequest(
                            url,
                            { semanticResponse ->
                                it.c()
                            },
                            { error ->
                                it.b(error)
                            },
                            fcmToken,
                            tokenType,
                            cookieStorage
                    )
                    rq.setTag("IxriDexApi")
                    queue.add(rq)
                    it.d { rq.cancel() }
                }}}

    private fun setFilters(filters : List<AdFilter>) : b_2 =
            prefixSubject.q().s { prefix -> b_2.k {
                val url = prefix + "/v1/notif/set"
                val rq = SetFiltersRequest(
                        filters,
                        url,
                        { semanticResponse ->
                            it.c()
                        },
                        { error ->
                            it.b(error)
                        },
                        cookieStorage
                )
                // A separate tag lets filter uploads be cancelled apart from the session calls.
                rq.setTag("IxriDexApi/updateFilters")
                queue.add(rq)
                it.d { rq.cancel() }
            }}

    /**
     * Built from the session check, login and token registration, in that order.
     */
    private fun ensureRegistered() : b_2 =
        isLoggedIn()
                .w(login())
                .w(registerToken())
                .s(i9.b_2.c())


    fun updateFilters(filters: List<AdFilter>) : b_2 =
            ensureRegistered().g(setFilters(filters.filter { it.enabled }))
}
