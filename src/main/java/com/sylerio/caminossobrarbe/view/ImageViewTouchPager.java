package com.sylerio.caminossobrarbe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * ViewPager of ImageViewTouch pages. A zoomed page that can still pan keeps the swipe, so the
 * pager turns the page only once the image reaches its edge.
 */
public class ImageViewTouchPager extends ViewPager {

    public interface OnPageSelectedListener {
        void onPageSelected(int page);
    }

    private OnPageSelectedListener onPageSelectedListener;

    private final OnPageChangeListener pageChangeListener = new SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (onPageSelectedListener != null) {
                onPageSelectedListener.onPageSelected(position);
            }
        }
    };

    public ImageViewTouchPager(Context context) {
        super(context);
        addOnPageChangeListener(pageChangeListener);
    }

    public ImageViewTouchPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(pageChangeListener);
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        onPageSelectedListener = listener;
    }

    /**
     * Drops the listener, so the pager no longer calls back into its activity.
     */
    public void release() {
        onPageSelectedListener = null;
        removeOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ImageViewTouch) {
            return ((ImageViewTouch) v).canScroll(dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
