// Part of the Google Mobile Ads stand-in (no class of the real SDK): shows a full-screen ad as a
// dialog that reads "Ad: <unitId>" and closes on a tap or back, calling the FullScreenContentCallback
// (shown when it opens, dismissed when it closes) and the paid-event listener. As in the SDK, a
// full-screen ad shows once: a later show fails to show (callback's onAdFailedToShowFullScreenContent).
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class FullScreenPlaceholder {
    private FullScreenPlaceholder() {}

    /** Returns whether it showed the ad: one already shown (alreadyShown) fails to show instead. */
    public static boolean show(Activity activity, String adUnitId, boolean alreadyShown,
                               FullScreenContentCallback callback, OnPaidEventListener paidEventListener) {
        if (alreadyShown) {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(
                    new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
            return false;
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView text = new TextView(activity);
        text.setText("Ad: " + adUnitId);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);
        text.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(text);
        dialog.setOnDismissListener(d -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
        dialog.show();
        if (callback != null) callback.onAdShowedFullScreenContent();
        if (paidEventListener != null) paidEventListener.onPaidEvent(AdValue.placeholder());
        return true;
    }
}
