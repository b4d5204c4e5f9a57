// Stand-in for the Facebook SDK's CallbackManager: the stand-in's login answers without an
// activity, so no activity result is ever its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Always false, unlike the SDK's manager, which handles login results.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
