package sk.fennorix.location

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import i9.b_2
import j9.h_2
import j9.j_2
import j9.o_2
import j9.p_2
import java.util.concurrent.TimeUnit

object NetworkConnectivity {

    /**
     * Builds the stream that reports connectivity changes from ConnectivityCallback for this
     * context.
     */
    private fun createNetworkSingle(context: Context) =
        o_2.g<Boolean> { registerCallback(context, it) }
            .J(fa.a_2.b())

    @Suppress("DEPRECATION")
    private fun registerCallback(context: Context, emitter: p_2<Boolean>) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = ConnectivityCallback(emitter)
        val builder = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // Verify if has actual connectivity to internet and not only connection with network
            .apply {
                // NET_CAPABILITY_VALIDATED only exists from API 23, so older devices match any
                // network that has internet access.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    b_2.c().c {
                        TODO("Verify NET_CAPABILITY_VALIDATED")
                    }
                    addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
            }

        manager.registerNetworkCallback(builder.build(), callback)
        emitter.d {
            manager.unregisterNetworkCallback(callback)
        }
    }

    @Suppress("DEPRECATION")
    private fun isNetworkActive(
        context: Context
    ): o_2<Boolean> {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // If the activeNetwork check throws, it falls back to the same value as the pre-API 23
        // branch.
        return runCatching {
            when {
                // activeNetwork is API 23+; below that there is no direct check.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                    j_2.f(manager.activeNetwork != null)
                }
                else -> j_2.d<Boolean>()
            }
        }.getOrElse {
            j_2.d<Boolean>()
        }.q()
            .y(
                createNetworkSingle(context)
                    .h(2000L, TimeUnit.MILLISECONDS)
            )
            .j()
            .m { Log.i("Network", "Connected : $it") }
    }

    // Each error waits until the network reports a connection before the retry.
    fun createRetryHandler(context: Context): (h_2<Throwable>) -> h_2<Unit> {
        return {
            it.o()
                .M()
                .p {
                    isNetworkActive(context)
                        .p { it }
                        .w { }
                        .L(j9.a_2.LATEST)
                }
        }
    }

    /**
     * Tracks every available network, so losing one still reports true while another remains.
     * Example: Wi-Fi and cellular are up and Wi-Fi is lost; cellular is still in the set, so true
     * is emitted.
     */
    class ConnectivityCallback(private val emitter: p_2<Boolean>) :
        ConnectivityManager.NetworkCallback() {

        /**
         * A set, so a repeated onAvailable for the same network adds nothing.
         */
        private val networks = mutableSetOf<Network>()

        override fun onAvailable(network: Network) {
            networks += network
            emitter.e(true)
        }

        override fun onLost(network: Network) {
            networks -= network
            emitter.e(networks.isNotEmpty())
        }

        override fun onUnavailable() {
            emitter.e(false)
        }
    }
}
