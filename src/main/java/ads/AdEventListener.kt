/*
 * Turns the Google Mobile Ads AdListener callbacks into a reactive stream: each callback pushes
 * exactly one AdEvent onto a PublishSubject, which getEvents exposes as an Observable. Because it
 * is a PublishSubject, events are not replayed, so a subscriber sees only events emitted after it
 * subscribes.
 */
package ads

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.AdListener
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class AdEventListener : AdListener() {
    private val ev = PublishSubject.create<AdEvent>()

    fun getEvents(): Observable<AdEvent> = ev

    override fun onAdClosed() {
        ev.onNext(AdEventType.Close.toEvent())
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        // Only failures carry extra data: the error message becomes the third field.
        ev.onNext(AdEvent(AdEventType.FailedToLoad, null, error.message))
    }

    override fun onAdImpression() {
        ev.onNext(AdEventType.Impression.toEvent())
    }

    override fun onAdLoaded() {
        ev.onNext(AdEventType.Load.toEvent())
    }

    override fun onAdClicked() {
        ev.onNext(AdEventType.Click.toEvent())
    }

    override fun onAdOpened() {
        ev.onNext(AdEventType.Open.toEvent())
    }
}
