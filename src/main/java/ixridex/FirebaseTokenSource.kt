package ixridex

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import j9.b_2
import j9.c_2
import j9.o_2
import j9.u_2
import j9.v_2
import sk.fennorix.dzo.push_cloud_api.IxriDexApi

class FirebaseTokenSource(tokenObservableDep: TokenProvider) : IxriDexApi {
    override val provider: IxriDexApi.ProviderKind = IxriDexApi.ProviderKind.Google
    /**
     * The stream is taken once at construction and shared by tokenStream and every first-token
     * wait.
     */
    private val tokens: o_2<String> = tokenObservableDep.tokenObservable()

    /**
     * Terminates with whichever comes first: a fetched token or the first token on the token stream.
     */
    private val firstTokenObservable: b_2
        get() {
            // This is a getter, so each access builds a new fetch and a new wait.
            val firebaseToken = tokenStream
                .K(1)
                .u()
            val tokens = tokenFlow.v()
            val observables = listOf(tokens, firebaseToken)
            return b_2.f(observables)
        }

    /**
     * Every outcome of the instance ID task reaches the emitter: a result, a failure, or a
     * cancellation.
     */
    private fun fetchToken(emitter: v_2<String>) {
        FirebaseInstanceId.getInstance()
                .instanceId
                .j { result ->
                    emitter.a(result.a())
                }
                .g { e ->
                    emitFailure(emitter, e)
                }.b {
                    // Cancellation is reported as an error, so callers handle it like a failed
                    // fetch.
                    emitCancel(emitter)
                }
    }

    private fun topicSubscription(topic: String): b_2 {
        return b_2.k { emitter -> subscribeTopic(topic, emitter) }
    }

    override val tokenFlow: u_2<String>
        get() = u_2.g<String> { emitter -> fetchToken(emitter) }

    override val tokenStream: o_2<String> get() = tokens

    override fun createClient(topic: String): b_2 {
        // Each client gets its own token wait; the subscription is built separately for this
        // topic.
        val observable = firstTokenObservable
        val elseArg = topicSubscription(topic)
        return observable.g(elseArg)
    }

    companion object {
        private fun emitFailure(emitter: v_2<String>, e: Exception) {
            emitter.c(e)
        }

        private fun emitCancel(emitter: v_2<String>) {
            emitter.c(Throwable("Cancelled"))
        }

        private fun subscribeTopic(topic: String, emitter: c_2) {
            FirebaseMessaging.getInstance()
                .E(topic)
                .d { task ->
                    handleSubscription(emitter, task)
                }
        }

        private fun handleSubscription(emitter: c_2, task: m5.l_2<*>) {
            if(task.t()) {
                emitter.c()
            } else {
                val e: Exception = task.o()!!
                emitter.b(e)
            }
        }
    }
}
