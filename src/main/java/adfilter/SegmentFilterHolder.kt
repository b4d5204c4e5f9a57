package adfilter

import app.segments.AppSettings
import io.reactivex.disposables.Disposable

class SegmentFilterHolder(settings: AppSettings) {
    private var cachedArgument: CachedFilter? = null ;

    class CachedFilter(val id: Int, val title: String?, val subtitle: String?, val extra: String?)

    /**
     * Any segment change drops the cached filter, since it belonged to the previous segment.
     */
    private val subscription: Disposable = settings.segmentObservable.subscribe {
        reset()
    }

    /**
     * Returns null when the cached filter is for a different id.
     */
    fun getArgumentFor(id: Int): CachedFilter? {
        return cachedArgument?.takeIf { it.id == id }
    }

    fun reset() {
        cachedArgument = null
    }

    fun setArgument(data: CachedFilter) {
        cachedArgument = data
    }
}
