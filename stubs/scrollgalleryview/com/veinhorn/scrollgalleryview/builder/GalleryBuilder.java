// Stand-in for ScrollGalleryView's GalleryBuilder: collects settings, items and a page listener,
// then fills the gallery view.
package com.veinhorn.scrollgalleryview.builder;

import androidx.viewpager.widget.ViewPager;
import com.veinhorn.scrollgalleryview.MediaInfo;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;
import java.util.ArrayList;
import java.util.List;

public class GalleryBuilder {
    private final ScrollGalleryView galleryView;
    private GallerySettings settings = GallerySettings.from(null).build();
    private final List<MediaInfo> media = new ArrayList<>();
    private ViewPager.OnPageChangeListener pageChangeListener;

    public GalleryBuilder(ScrollGalleryView galleryView) {
        this.galleryView = galleryView;
    }

    public GalleryBuilder settings(GallerySettings settings) {
        this.settings = settings;
        return this;
    }

    public GalleryBuilder add(MediaInfo mediaInfo) {
        media.add(mediaInfo);
        return this;
    }

    public GalleryBuilder onPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
        return this;
    }

    public ScrollGalleryView build() {
        galleryView.setThumbnailSize(settings.getThumbnailSize());
        if (pageChangeListener != null) galleryView.getViewPager().addOnPageChangeListener(pageChangeListener);
        galleryView.addMedia(media);
        return galleryView;
    }
}
