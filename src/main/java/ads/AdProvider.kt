/*
 * Abstraction that produces a native ad asynchronously as an RxJava Single.
 */
package ads

import io.reactivex.Single

interface AdProvider {
    fun get(): Single<NativeAd>
}
