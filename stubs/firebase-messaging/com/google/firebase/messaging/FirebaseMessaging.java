// Stand-in for Firebase's FirebaseMessaging: a topic subscription is kept locally and its task
// completes successfully.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // The SDK instead subscribes with the server, and its task can fail.
        topics.add(topic);
        return Tasks.forResult(null);
    }
}
