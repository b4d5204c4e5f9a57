// Stand-in for ScrollGalleryView's MediaInfo: one gallery item and the loader of its image.
package com.veinhorn.scrollgalleryview;

import com.veinhorn.scrollgalleryview.loader.MediaLoader;

public class MediaInfo {
    private final MediaLoader loader;

    private MediaInfo(MediaLoader loader) {
        this.loader = loader;
    }

    public static MediaInfo mediaLoader(MediaLoader loader) {
        return new MediaInfo(loader);
    }

    public MediaLoader getLoader() {
        return loader;
    }
}
