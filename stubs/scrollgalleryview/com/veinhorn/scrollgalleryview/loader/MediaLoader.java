// Stand-in for ScrollGalleryView's MediaLoader: loads one image into the gallery's page or
// thumbnail view and says when it is done.
package com.veinhorn.scrollgalleryview.loader;

import android.content.Context;
import android.widget.ImageView;

public interface MediaLoader {
    void loadMedia(Context context, ImageView imageView, SuccessCallback callback);

    void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback);

    interface SuccessCallback {
        void onSuccess();
    }
}
