/*
 * A push provider reports which cloud backs it, gives its token both as a stream and as a single
 * value, and createClient takes a token and completes or fails.
 */
package sk.fennorix.dzo.push_cloud_api

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Defines push cloud provider and its token
 */
interface PushIdProvider {
    /**
     * Identifies which push cloud, Google or Huawei, backs this implementation.
     */
    enum class ProviderKind { Google, Huawei }
    val provider: ProviderKind

    val tokenStream: Observable<String>
    val tokenFlow: Single<String>

    fun createClient(token: String): Completable
}
