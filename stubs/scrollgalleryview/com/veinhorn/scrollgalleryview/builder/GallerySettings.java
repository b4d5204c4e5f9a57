// Stand-in for ScrollGalleryView's GallerySettings: thumbnail size (dp) and zoom switch (the
// stand-in's pages do not zoom).
package com.veinhorn.scrollgalleryview.builder;

import androidx.fragment.app.FragmentManager;

public class GallerySettings {
    private final int thumbnailSize;
    private final boolean zoomEnabled;

    private GallerySettings(int thumbnailSize, boolean zoomEnabled) {
        this.thumbnailSize = thumbnailSize;
        this.zoomEnabled = zoomEnabled;
    }

    public static GallerySettingsBuilder from(FragmentManager fragmentManager) {
        return new GallerySettingsBuilder();
    }

    public int getThumbnailSize() {
        return thumbnailSize;
    }

    public static class GallerySettingsBuilder {
        private int thumbnailSize = 100;
        private boolean zoomEnabled;

        public GallerySettingsBuilder thumbnailSize(int size) {
            thumbnailSize = size;
            return this;
        }

        public GallerySettingsBuilder enableZoom(boolean enabled) {
            zoomEnabled = enabled;
            return this;
        }

        public GallerySettings build() {
            return new GallerySettings(thumbnailSize, zoomEnabled);
        }
    }
}
