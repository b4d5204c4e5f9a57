/*
 * Gets the GoogleMap from a SupportMapFragment asynchronously, wraps it in GoogleMapOperations and
 * passes it to the callback, unless the wait exceeds the timeout in seconds.
 */
package app.map

import com.google.android.gms.maps.SupportMapFragment
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import sk.fennorix.location.addDisposable
import java.util.concurrent.TimeUnit

class MapFragmentProvider : MapProvider {

    private var disposables = CompositeDisposable()

    override fun getMap(fragment: Any, timeout: Long, cb: (MapOperations) -> Unit) {
        disposables.addDisposable(
            Single.create<MapOperations> { emitter ->
                (fragment as SupportMapFragment).getMapAsync { map ->
                    emitter.onSuccess(GoogleMapOperations(map))
                }
            }
                .timeout(timeout, TimeUnit.SECONDS)
                .doOnSuccess { cb(it) }
                .subscribe()
        )
    }
}
