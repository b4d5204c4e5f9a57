/*
 * Supplies Google push identifiers: tokenFlow fetches the current instance token from Firebase on
 * each subscription, tokenStream passes through tokens from the injected TokenProvider, and
 * createClient subscribes to a messaging topic once a token is available. The wait races the fetch
 * against the first streamed token, and the topic subscription starts only after the winner
 * completes.
 */
package ixridex

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.android.gms.tasks.Task
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import sk.fennorix.dzo.push_cloud_api.PushIdProvider

class FirebaseTokenSource(tokenObservableDep: TokenProvider) : PushIdProvider {
    override val provider: PushIdProvider.ProviderKind = PushIdProvider.ProviderKind.Google
    private val tokens: Observable<String> = tokenObservableDep.tokenObservable()

    /**
     * Terminates with whichever comes first: a fetched token or the first token on the token stream.
     */
    private val firstTokenObservable: Completable
        get() {
            // The getter builds a new Completable on every access, so each createClient call
            // starts its own race.
            val streamedToken = tokenStream
                .take(1)
                .ignoreElements()
            val fetchedToken = tokenFlow.ignoreElement()
            val observables = listOf(fetchedToken, streamedToken)
            // amb mirrors whichever source terminates first, errors included: a failed fetch fails
            // the result even if a streamed token would have arrived later.
            return Completable.amb(observables)
        }

    private fun fetchToken(emitter: SingleEmitter<String>) {
        // Every subscription starts a fresh instance-id request; results are not cached.
        FirebaseInstanceId.getInstance()
                .instanceId
                .addOnSuccessListener { result ->
                    emitter.onSuccess(result.token)
                }
                .addOnFailureListener { e ->
                    emitFailure(emitter, e)
                }.addOnCanceledListener {
                    emitCancel(emitter)
                }
    }

    private fun topicSubscription(topic: String): Completable {
        // The topic subscription is requested only when this Completable is subscribed, not when
        // it is created.
        return Completable.create { emitter -> subscribeTopic(topic, emitter) }
    }

    override val tokenFlow: Single<String>
        get() = Single.create<String> { emitter -> fetchToken(emitter) }

    override val tokenStream: Observable<String> get() = tokens

    override fun createClient(topic: String): Completable {
        val observable = firstTokenObservable
        val subscription = topicSubscription(topic)
        // andThen delays the topic subscription until a token source completes; an error there
        // skips it.
        return observable.andThen(subscription)
    }

    companion object {
        private fun emitFailure(emitter: SingleEmitter<String>, e: Exception) {
            emitter.onError(e)
        }

        private fun emitCancel(emitter: SingleEmitter<String>) {
            emitter.onError(Throwable("Cancelled"))
        }

        private fun subscribeTopic(topic: String, emitter: CompletableEmitter) {
            FirebaseMessaging.getInstance()
                .subscribeToTopic(topic)
                .addOnCompleteListener { task ->
                    handleSubscription(emitter, task)
                }
        }

        private fun handleSubscription(emitter: CompletableEmitter, task: Task<*>) {
            if(task.isSuccessful) {
                emitter.onComplete()
            } else {
                // A failed task is expected to carry an exception; a null one throws here.
                val e: Exception = task.exception!!
                emitter.onError(e)
            }
        }
    }
}
