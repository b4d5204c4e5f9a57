package ads

import j9.Single

interface AdProvider {
    /**
     * Each call returns a Single for one native ad.
     */
    fun get(): Single<NativeAd>
}
