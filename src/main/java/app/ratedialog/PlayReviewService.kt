/*
 * Implements ReviewRequester with Play's in-app review API. It asks for a ReviewInfo and launches
 * the review flow when that request succeeds; when it fails, it opens the app's Play Store page
 * instead. The activity is held only weakly across the asynchronous request. Each stage fails the
 * Completable if the activity has been collected, and completes it once the flow or the store page
 * has been started.
 */
package app.ratedialog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import java.lang.ref.WeakReference

class PlayReviewService : ReviewRequester {
    // region ReviewRequester
    override fun requestReview(activity: Activity): Completable {
        val weakActivity = WeakReference(activity)
        // Completable.create defers the work until subscription, so each subscribe starts a fresh
        // review request.
        return Completable.create { emitter -> launchReviewFlow(weakActivity, emitter) }
    }
    // endregion

    // region requestReview internal
    private fun launchReviewFlow(weakActivity: WeakReference<Activity>, emitter: CompletableEmitter) {
        val activity = weakActivity.get()
        if (activity == null) {
            emitter.onError(Throwable("no activity to run on"))
            return
        }
        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { onReviewInfoReady(weakActivity, emitter, request, manager, it) }
    }

    private fun onReviewInfoReady(
        weakActivity: WeakReference<Activity>,
        emitter: CompletableEmitter,
        request: Task<ReviewInfo>,
        manager: ReviewManager,
        req: Task<ReviewInfo>,
    ) {
        // The activity is read again because the task completes later, and the activity may have
        // been released in the meantime.
        val activity = weakActivity.get()
        if (activity == null) {
            emitter.onError(IllegalStateException("activity got released"))
            return
        }
        if (req.isSuccessful) {
            val reviewInfo = request.result
            manager.launchReviewFlow(activity, reviewInfo)
            // Completes right after launching, without waiting for the review flow to finish.
            emitter.onComplete()
        } else {
            val packageName = activity.applicationInfo.packageName
            val storeIntent = buildStoreIntent(packageName)
            activity.startActivity(storeIntent)
            emitter.onComplete()
        }
    }

    private fun buildStoreIntent(packageName: String): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")).apply {
            // NEW_TASK lets the store page open in a task of its own.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
    // endregion requestReview internal
}
