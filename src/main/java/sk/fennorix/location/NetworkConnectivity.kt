/*
 * Turns Android connectivity callbacks into an RxJava stream of connected/disconnected values.
 * createRetryHandler uses that stream to hold retries. Each error passed to the handler subscribes
 * to observeNetworkActive, which merges an initial snapshot with debounced callback events. Only
 * true values pass on as the retry signal. ConnectivityCallback keeps the set of live networks, so
 * losing one of two networks still reports true.
 */
package sk.fennorix.location

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

object NetworkConnectivity {

    /**
     * The observable is cold: each subscription registers its own callback on the io scheduler,
     * and disposal unregisters it.
     */
    private fun createNetworkObservable(context: Context) =
        Observable.create<Boolean> { registerCallback(context, it) }
            .subscribeOn(Schedulers.io())

    @Suppress("DEPRECATION")
    private fun registerCallback(context: Context, emitter: ObservableEmitter<Boolean>) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = ConnectivityCallback(emitter)
        // Only networks with internet capability count. On API 23+ the network must also be
        // validated, so a network that is joined but has no working internet is not reported.
        val builder = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // Verify if has actual connectivity to internet and not only connection with network
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
            }

        manager.registerNetworkCallback(builder.build(), callback)
        // Ties unregistering to disposal; without it the callback would outlive the subscriber and
        // keep emitting.
        emitter.setCancellable {
            manager.unregisterNetworkCallback(callback)
        }
    }

    @Suppress("DEPRECATION")
    private fun observeNetworkActive(
        context: Context
    ): Observable<Boolean> {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23+ the first value is whether an active network exists right now. Below 23, or
        // if the call throws, there is no first value, so only callback events count.
        return runCatching {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                    Maybe.just(manager.activeNetwork != null)
                }
                else -> Maybe.empty<Boolean>()
            }
        }.getOrElse {
            Maybe.empty<Boolean>()
        }.toObservable()
            .mergeWith(
                createNetworkObservable(context)
                    .debounce(2000L, TimeUnit.MILLISECONDS)
            )
            .distinctUntilChanged()
            .doOnNext { Log.i("Network", "Connected : $it") }
    }

    // Each error waits until the network reports a connection before the retry.
    fun createRetryHandler(context: Context): (Flowable<Throwable>) -> Flowable<Unit> {
        // This is the function shape used by retryWhen: each Unit it emits resubscribes the
        // source. onBackpressureLatest keeps only the newest pending error.
        return {
            it.onBackpressureLatest()
                .serialize()
                .flatMap {
                    // For each error, false values are filtered out and each true value becomes a
                    // Unit retry signal.
                    observeNetworkActive(context)
                        .filter { it }
                        .map { }
                        .toFlowable(BackpressureStrategy.LATEST)
                }
        }
    }

    class ConnectivityCallback(private val emitter: ObservableEmitter<Boolean>) :
        ConnectivityManager.NetworkCallback() {

        /**
         * Tracks every network currently available. With wifi and mobile both up, losing wifi
         * leaves one entry, so true is emitted.
         */
        private val networks = mutableSetOf<Network>()

        override fun onAvailable(network: Network) {
            networks += network
            emitter.onNext(true)
        }

        override fun onLost(network: Network) {
            networks -= network
            emitter.onNext(networks.isNotEmpty())
        }

        /**
         * Reports false when no matching network could be found for the request.
         */
        override fun onUnavailable() {
            emitter.onNext(false)
        }
    }
}
