package ixridex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import j9.o_2
import j9.p_2

class BroadcastTokenProvider(private val mContext: Context, type: String) : TokenProvider {
    /**
     * The receiver is registered only when this block runs, so no receiver exists before then.
     */
    private val mTokenObservable: o_2<String> = o_2.g<String>{ emitter ->
        registerTokenReceiver(this, emitter)
    }.j()
    /**
     * The action includes the type, so providers of different types never see each other's tokens.
     * It is read only when the block runs, after construction.
     */
    private val mAction: String = "sk.example.dzo.push_token_update.${type}"

    override fun tokenObservable(): o_2<String> {
        return mTokenObservable
    }

    fun broadcastToken(token: String) {
        val intent = Intent(mAction).putExtra("TOKEN", token)
        // Limits delivery to this app's own receivers, matching the not-exported registration.
        intent.setPackage(mContext.packageName)
        mContext.sendBroadcast(intent)
    }

    private class TokenReceiver(private val mEmitter: p_2<String>) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra gives null, and that null is passed on unchanged.
            val token = intent.getStringExtra("TOKEN")
            mEmitter.e(token)
        }
    }

    companion object {
        private fun registerTokenReceiver(provider: BroadcastTokenProvider, emitter: p_2<String>) {
            val receiver = TokenReceiver(emitter)
            val filter = IntentFilter()
            filter.addAction(provider.mAction)
            ContextCompat.registerReceiver(
                provider.mContext,
                receiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            // The unregister step is handed to the emitter; without it the receiver would stay
            // registered on the context.
            emitter.d { unregisterTokenReceiver(provider, receiver) }
        }

        private fun unregisterTokenReceiver(provider: BroadcastTokenProvider, receiver: TokenReceiver) {
            provider.mContext.unregisterReceiver(receiver)
        }
    }
}
