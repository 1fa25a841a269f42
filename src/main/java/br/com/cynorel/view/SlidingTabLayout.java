/*
 * Keeps a horizontal row of text tabs in step with a ViewPager. setViewPager swaps the page-change
 * listener and rebuilds the tabs from the adapter, and clicking a tab sets the pager's current
 * item. PageListener passes scroll offsets to TabStrip, which draws the underline, and also
 * scrolls this view and restyles the selected tab. TabStrip's position and offset are the state
 * shared between the listener and onDraw; they have to be set through onPageScrolled so the strip
 * gets invalidated.
 */
package br.com.cynorel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Faixa de abas ligada a um ViewPager.
 *
 * One tab per page, titled by the adapter's getPageTitle. A tab click selects its page, and the
 * selected tab is shown bold and underlined; the underline follows the pager while it scrolls.
 * The tabs share the width when they fit, and scroll otherwise.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final int TEXT_SIZE_SP = 14;
    private static final int TAB_PADDING_DIP = 16;
    private static final int INDICATOR_HEIGHT_DIP = 3;
    private static final int TEXT_COLOR_SELECTED = Color.WHITE;
    /**
     * White with alpha 0xB3 (179 of 255, about 70%), used for tabs that are not selected.
     */
    private static final int TEXT_COLOR = 0xB3FFFFFF;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private final PageListener pageListener = new PageListener();

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to this view's width, so the weighted tabs share it when they
        // fit.
        setFillViewport(true);

        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds one tab per page of the pager's adapter. It can be called again, for example after a
     * reload; the tabs are then rebuilt.
     */
    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager first so its events no longer move this strip. The old
        // tabs are removed even when the new pager is null.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // Without an adapter no tabs are built, and setViewPager has to be called again once the
        // adapter is set.
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null)
            return;

        Context context = getContext();
        // Converts 16 dip to pixels for the screen density; for example, it gives 32 px at density
        // 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TAB_PADDING_DIP,
                getResources().getDisplayMetrics());

        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(context);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            tab.setMaxLines(1);
            tab.setPadding(padding, 0, padding, 0);
            tab.setText(adapter.getPageTitle(i));

            // Copied to a final local so that each click listener keeps its own index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });

            // A width of 0 with weight 1 splits the strip's width equally among the tabs.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }

        // Places the underline and the selected style on the current page right away, before any
        // scroll event arrives.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            boolean selected = i == position;
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setTextColor(selected ? TEXT_COLOR_SELECTED : TEXT_COLOR);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // The offset moves the target toward the next tab in proportion. Worked example: a tab
            // at left 200 with width 120 and offset 0.5 gives 260, then minus 60 gives a scroll x
            // of 200.
            int x = tab.getLeft() + (int) (offset * tab.getWidth());
            // Keeps the selected tab near the start of the strip.
            if (position > 0 || offset > 0) {
                // The first tab at rest is not shifted, so the strip scrolls back to x = 0.
                x -= tab.getWidth() / 2;
            }
            scrollTo(x, 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Called on every frame of a swipe. position is the leftmost visible page and
            // positionOffset is the fraction scrolled toward the next one.
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Resets the offset to 0 so the underline snaps to the chosen tab, for example when a
            // click jumps several pages.
            selectTab(position);
            tabStrip.onPageScrolled(position, 0f);
            scrollToTab(position, 0f);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Row of tabs that draws the underline of the selected tab.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this call the underline would never be
            // drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            indicatorPaint.setColor(TEXT_COLOR_SELECTED);
            indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDICATOR_HEIGHT_DIP,
                    getResources().getDisplayMetrics());
        }

        void onPageScrolled(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Null when position is past the last tab, for example before any tab exists.
            View tab = getChildAt(position);
            if (tab == null)
                return;

            float left = tab.getLeft();
            float right = tab.getRight();
            // While the pager scrolls, the underline slides towards the next tab.
            View next = getChildAt(position + 1);
            if (offset > 0f && next != null) {
                // Worked example: a tab spanning 0..100, a next tab spanning 100..220 and an
                // offset of 0.25 give an underline from 25 to 130.
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            int height = getHeight();
            // The underline fills the bottom indicatorHeight pixels of the strip.
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }
    }

}
