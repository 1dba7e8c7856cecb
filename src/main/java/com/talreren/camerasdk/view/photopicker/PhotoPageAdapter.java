/*
 * Supplies the gallery pager with one page per photo path. Each page is an ImageView inflated and
 * added to the pager, given a PhotoViewAttacher for zooming and tap reporting, and loaded through
 * ImageLoaderFacade. When the photo arrives, the attacher is refreshed. A page is removed again
 * when the pager drops it, and the view itself is the page's key.
 */
package com.talreren.camerasdk.view.photopicker;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.talreren.camerasdk.R;
import com.talreren.camerasdk.utils.BGAImageLoader;
import com.talreren.camerasdk.utils.PhotoViewAttacher;
import com.talreren.camerasdk.view.internal.ImageLoaderFacade;

import java.util.ArrayList;

/**
 * The gallery pager's adapter: one zoomable page per photo path; a tap on a page goes to the
 * view tap listener.
 */
public class PhotoPageAdapter extends PagerAdapter {
    private final PhotoViewAttacher.OnViewTapListener mOnViewTapListener;
    /**
     * Held as passed in, so the page count follows whatever this list holds when the pager asks.
     */
    private final ArrayList<String> mPreviewPhotos;

    public PhotoPageAdapter(PhotoViewAttacher.OnViewTapListener onViewTapListener, ArrayList<String> previewPhotos) {
        mOnViewTapListener = onViewTapListener;
        mPreviewPhotos = previewPhotos;
    }

    @Override
    public int getCount() {
        return mPreviewPhotos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = (ImageView) LayoutInflater.from(container.getContext())
                .inflate(R.layout.dcsgallery_item_page, container, false);
        // The pager expects the page to be in the container before instantiateItem returns.
        container.addView(imageView);

        final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
        attacher.setOnViewTapListener(mOnViewTapListener);

        // Decoded at most at screen size; the page is fitted anew once the photo is shown.
        DisplayMetrics metrics = container.getResources().getDisplayMetrics();
        ImageLoaderFacade.display(imageView, metrics.widthPixels, metrics.heightPixels, mPreviewPhotos.get(position),
                R.drawable.dcsgallery_photo_placeholder, R.drawable.dcsgallery_photo_placeholder,
                new BGAImageLoader.DisplayCallback() {
                    @Override
                    public void onSuccess(ImageView view, String path) {
                        // The attacher measured the placeholder; update refits zoom and position
                        // to the real photo.
                        attacher.update();
                    }
                });
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView as the page key, so identity is the match.
        return view == object;
    }
}
