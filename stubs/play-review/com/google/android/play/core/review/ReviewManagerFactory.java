// Stand-in for Play in-app review's ReviewManagerFactory: the review flow is granted at once and
// completes without showing a dialog (as the real flow does when Play decides not to show one).
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {}

    /**
     * context is unused; the SDK's manager uses it to reach the Play Store app.
     */
    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Tasks.forResult(new ReviewInfo() {});
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return Tasks.forResult(null);
            }
        };
    }
}
