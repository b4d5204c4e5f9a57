// Stand-in for Firebase's FirebaseInstanceId: a local instance id and push token, the same for the
// whole run ("local-instance-id", "local-push-token"); the task completes on the main looper.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The SDK's task asks the Firebase backend and can fail; this one always succeeds.
     */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return "local-instance-id";
            }

            @Override
            public String getToken() {
                return "local-push-token";
            }
        });
    }
}
