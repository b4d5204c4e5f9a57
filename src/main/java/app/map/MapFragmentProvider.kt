package app.map

import com.google.android.gms.maps.SupportMapFragment
import j9.u_2
import k9.a_2
import sk.fennorix.location.addDisposable
import java.util.concurrent.TimeUnit

class MapFragmentProvider : MapProvider {

    private var disposables = a_2()

    /**
     * The fragment must be a SupportMapFragment, or the cast throws; the timeout is applied in
     * seconds.
     */
    override fun getMap(fragment: Any, timeout: Long, cb: (MapOperations) -> Unit) {
        addDisposable(
            disposables,
            u_2.g<MapOperations> { emitter ->
                (fragment as SupportMapFragment).t { map ->
                    emitter.a(GoogleMapOperations(map))
                }
            }
                .K(timeout, TimeUnit.SECONDS)
                .n { cb(it) }
                .F()
        )
    }
}
