// Stand-in for the ScrollGalleryView library (com.veinhorn.scrollgalleryview): a swipeable
// ViewPager of full-size images above a scrolling strip of thumbnails (a tap on one opens its
// page); items can be removed, the strip hidden, and the gallery cleared.
package com.veinhorn.scrollgalleryview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.veinhorn.scrollgalleryview.builder.GalleryBuilder;
import java.util.ArrayList;
import java.util.List;

public class ScrollGalleryView extends LinearLayout {
    private final List<MediaInfo> media = new ArrayList<>();
    private final ViewPager viewPager;
    private final HorizontalScrollView thumbnailScroll;
    private final LinearLayout thumbnails;
    private int thumbnailSize = 100;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return media.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            media.get(position).getLoader().loadMedia(container.getContext(), image, () -> {});
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    };

    public ScrollGalleryView(Context context) {
        this(context, null);
    }

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        viewPager = new ViewPager(context);
        viewPager.setAdapter(adapter);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        thumbnailScroll = new HorizontalScrollView(context);
        thumbnails = new LinearLayout(context);
        thumbnailScroll.addView(thumbnails);
        addView(thumbnailScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static GalleryBuilder from(ScrollGalleryView galleryView) {
        return new GalleryBuilder(galleryView);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setThumbnailSize(int sizeDp) {
        thumbnailSize = sizeDp;
    }

    public void addMedia(List<MediaInfo> items) {
        media.addAll(items);
        changed();
    }

    public void removeMedia(int position) {
        if (position < 0 || position >= media.size()) return;
        media.remove(position);
        changed();
    }

    public void clearGallery() {
        media.clear();
        changed();
    }

    public void hideThumbnails() {
        thumbnailScroll.setVisibility(GONE);
    }

    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position, false);
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    private void changed() {
        adapter.notifyDataSetChanged();
        thumbnails.removeAllViews();
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thumbnailSize,
                getResources().getDisplayMetrics());
        for (int i = 0; i < media.size(); i++) {
            ImageView thumbnail = new ImageView(getContext());
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int position = i;
            thumbnail.setOnClickListener(v -> setCurrentItem(position));
            thumbnails.addView(thumbnail, new LayoutParams(size, size));
            media.get(i).getLoader().loadThumbnail(getContext(), thumbnail, () -> {});
        }
    }
}
