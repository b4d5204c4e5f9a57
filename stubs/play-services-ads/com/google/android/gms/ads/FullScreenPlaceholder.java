// Part of the Google Mobile Ads stand-in (no class of the real SDK): shows a full-screen ad as a
// dialog that reads "Ad: <unitId>" and closes on a tap or back, calling the FullScreenContentCallback
// (shown when it opens, dismissed when it closes) and the paid-event listener.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class FullScreenPlaceholder {
    private FullScreenPlaceholder() {}

    public static void show(Activity activity, String adUnitId, FullScreenContentCallback callback,
                            OnPaidEventListener paidEventListener) {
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
    }
}
