/*
 * Keeps a tab row in step with a ViewPager. setViewPager registers a page-change listener and
 * builds the tabs; scroll callbacks then move both the TabStrip indicator and this view's scroll
 * position, and selection callbacks mark only the tab at the chosen position as selected. The
 * listener moves from the old pager to the new one, so one pager at a time drives the row.
 */
package com.sylerio.caminossobrarbe.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sylerio.caminossobrarbe.adapter.BasePagerAdapter;

/**
 * Row of tabs for a ViewPager, one per page, with a coloured indicator under the selected tab. Each
 * tab is inflated from the layout given to setTabViewIds: its text view shows the page title and
 * its icon view the adapter's tab icon, when it is a BasePagerAdapter with one.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Converted to pixels with the display density in TabStrip; at a density of 3.0 the indicator
     * is 9 px tall.
     */
    private static final int INDICATOR_HEIGHT_DIPS = 3;
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    /**
     * Stays 0 until setTabViewIds runs, and populateTabStrip inflates with it, so setTabViewIds
     * has to come before setViewPager.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private int tabViewIconViewId;
    private boolean distributeEvenly;
    private TabColorizer tabColorizer;
    private ViewPager viewPager;
    private final TabStrip tabStrip;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page left of the swipe and positionOffset the fraction toward the
            // next one, so the indicator and the scroll both follow the finger.
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Every tab is visited so the previously selected one is cleared, not just the new one
            // set.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to this view's width when the tabs are narrower, which the equal
        // weights of distributeEvenly rely on.
        setFillViewport(true);
        // The strip is the only direct child, as a HorizontalScrollView holds just one.
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Layout of each tab and the ids of its title text view and its icon view.
     */
    public void setTabViewIds(int layoutResId, int textViewId, int iconViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
        tabViewIconViewId = iconViewId;
    }

    /**
     * When set, the tabs share the whole width equally.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        // Redraws the indicator at once with the new colours.
        tabStrip.invalidate();
    }

    /**
     * Builds one tab per page of the pager's current adapter. It may be called again after the
     * adapter was replaced; the tabs are then rebuilt.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            // Detached first so the old pager's scrolling no longer moves this row.
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        // Old tabs are cleared even when the new pager is null, leaving an empty row.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter gets no tabs; setViewPager has to be called again once it has
        // one.
        if (adapter == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflated against tabStrip but not attached, so its layout params are LinearLayout
            // ones, which the cast below needs.
            View tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
            TextView titleView = (TextView) tabView.findViewById(tabViewTextViewId);
            ImageView iconView = (ImageView) tabView.findViewById(tabViewIconViewId);
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
            }
            if (iconView != null) {
                // -1 means no icon, and any adapter that is not a BasePagerAdapter always gets -1;
                // the icon view is then GONE and takes no space.
                int icon = adapter instanceof BasePagerAdapter ? ((BasePagerAdapter) adapter).getTabIcon(i) : -1;
                if (icon != -1) {
                    iconView.setImageResource(icon);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Width 0 with weight 1 gives each tab an equal share: four tabs on a 1000 px
                // strip get 250 px each.
                lp.width = 0;
                lp.weight = 1;
            }
            // Copied into a final local so each click listener keeps its own page index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabView.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tabView);
        }
        // Places the indicator under the current page before any scroll event arrives.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int position, float positionOffset) {
        View tabView = tabStrip.getChildAt(position);
        if (tabView != null) {
            // Scrolls so the tab's left edge plus the swiped part of its width sits at the left of
            // the view: left 200, width 100 and offset 0.5 give 250.
            scrollTo(tabView.getLeft() + (int) (positionOffset * tabView.getWidth()), 0);
        }
    }

    /**
     * Holds the tabs and draws the indicator, which slides between two tabs while a page scrolls.
     */
    private class TabStrip extends LinearLayout {

        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; this flag makes onDraw run so the indicator
            // gets painted.
            setWillNotDraw(false);
            indicatorHeight = (int) (INDICATOR_HEIGHT_DIPS * context.getResources().getDisplayMetrics().density);
        }

        /**
         * Called by the pager listener on each scroll and once after the tabs are built.
         */
        void onPageScrolled(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // With no tab at that position, such as before any tabs exist, nothing is drawn.
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                // Linear blend toward the next tab: at offset 0.25 with lefts 0 and 200, the
                // indicator starts at 50.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            // The colour follows the page the indicator starts from, even mid-swipe.
            indicatorPaint.setColor(tabColorizer != null ? tabColorizer.getIndicatorColor(selectedPosition) : DEFAULT_INDICATOR_COLOR);
            // Drawn along the strip's bottom edge, indicatorHeight pixels tall.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
