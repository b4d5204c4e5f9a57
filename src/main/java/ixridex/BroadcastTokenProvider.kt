/*
 * Passes push tokens around inside the app through a package-restricted broadcast: broadcastToken
 * sends a token as an intent extra, and tokenObservable emits tokens caught by a receiver
 * listening for the type-specific action. Because the observable is shared, one receiver is
 * registered when the first subscriber arrives and unregistered through the emitter's cancellable
 * when the last one disposes.
 */
package ixridex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

class BroadcastTokenProvider(private val mContext: Context, type: String) : TokenProvider {
    /**
     * The create block runs only on subscription, after construction, so mAction is already set
     * when the receiver is registered.
     */
    private val mTokenObservable: Observable<String> = Observable.create<String>{ emitter ->
        registerTokenReceiver(this, emitter)
    }.share()
    private val mAction: String = "sk.example.dzo.push_token_update.${type}"

    override fun tokenObservable(): Observable<String> {
        return mTokenObservable
    }

    fun broadcastToken(token: String) {
        val intent = Intent(mAction).putExtra("TOKEN", token)
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(mContext.packageName)
        mContext.sendBroadcast(intent)
    }

    private class TokenReceiver(private val mEmitter: ObservableEmitter<String>) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra gives null, which throws here.
            val token = intent.getStringExtra("TOKEN")
            mEmitter.onNext(token!!)
        }
    }

    companion object {
        private fun registerTokenReceiver(provider: BroadcastTokenProvider, emitter: ObservableEmitter<String>) {
            val receiver = TokenReceiver(emitter)
            val filter = IntentFilter()
            filter.addAction(provider.mAction)
            // Not exported, so broadcasts from other apps do not reach this receiver.
            provider.mContext.registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
            // Disposal of the last shared subscriber unregisters the receiver, so it does not
            // outlive its stream.
            emitter.setCancellable { unregisterTokenReceiver(provider, receiver) }
        }

        private fun unregisterTokenReceiver(provider: BroadcastTokenProvider, receiver: TokenReceiver) {
            provider.mContext.unregisterReceiver(receiver)
        }
    }
}
