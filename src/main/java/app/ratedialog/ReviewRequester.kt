/*
 * Asks for an app review on an activity, reported as a Completable.
 */
package app.ratedialog

import android.app.Activity
import io.reactivex.Completable

interface ReviewRequester {
    fun requestReview(activity: Activity): Completable
}
