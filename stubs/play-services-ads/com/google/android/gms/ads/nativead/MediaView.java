// Stand-in for Google Mobile Ads' MediaView: shows the placeholder ad's still media, a grey block.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    private final ImageView image;

    public MediaView(Context context) {
        this(context, null);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        image.setScaleType(scaleType);
    }

    /**
     * Draws a light-grey block whatever the ad's media is, unlike the SDK, whose MediaView shows
     * the ad's real image or video.
     */
    void showPlaceholder() {
        image.setImageDrawable(new ColorDrawable(Color.LTGRAY));
    }
}
