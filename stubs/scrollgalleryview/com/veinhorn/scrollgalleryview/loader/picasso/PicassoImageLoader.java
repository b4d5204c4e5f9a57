// Stand-in for ScrollGalleryView's PicassoImageLoader: loads an image URL with Picasso (thumbnails
// resized to 100 x 100 px, centred inside).
package com.veinhorn.scrollgalleryview.loader.picasso;

import android.content.Context;
import android.widget.ImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.veinhorn.scrollgalleryview.loader.MediaLoader;

public class PicassoImageLoader implements MediaLoader {
    private final String url;

    public PicassoImageLoader(String url) {
        this.url = url;
    }

    @Override
    public void loadMedia(Context context, ImageView imageView, SuccessCallback callback) {
        Picasso.get().load(url).into(imageView, done(callback));
    }

    @Override
    public void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback) {
        Picasso.get().load(url).resize(100, 100).centerInside().into(thumbnailView, done(callback));
    }

    private static Callback done(SuccessCallback callback) {
        return new Callback() {
            @Override
            public void onSuccess() {
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onError(Exception e) {}
        };
    }
}
