/*
 * Exposes a NativeAdSource's nativeAds as an AdProvider, and counts every constructed wrapper in
 * one atomic counter shared by all instances.
 */
package ads

import java.util.concurrent.atomic.AtomicInteger

class CountedFetcherWrapper(private val fetcher: AdManager.NativeAdSource) : AdProvider {
  companion object {
    private var instanceCount: AtomicInteger = AtomicInteger(0)
  }

  init {
    instanceCount.getAndIncrement()
  }

  override fun get() = fetcher.nativeAds
}
