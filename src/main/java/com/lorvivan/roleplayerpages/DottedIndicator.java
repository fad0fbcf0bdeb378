/*
 * Shows a ViewPager's position as two strings of dot symbols: one dot on the left for each page
 * before the current page, and one on the right for each page after it. The constructor finds the
 * views and reads the dot symbol. updateIndicator then fills both sides and, when asked, registers
 * a page listener that repeats the update on each page change.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

public class DottedIndicator {

    private View indicatorView;
    private TextView leftText, rightText;

    private Context context;

    private String dotSymbol;
    /**
     * Concatenates the dot symbol n times, so an n of zero gives an empty string.
     */
    private String buildDots(int n) {

        String result = "";
        for (int i=0; i<n; i++)
            result += dotSymbol;

        return result;
    }

    static View getIndicatorView(DottedIndicator a) {
        return a.indicatorView;
    }

    public void updateIndicator(final ViewPager pager, final int pagesCount, boolean invokeListener, final boolean visibilityOnLeft) {
        int currentPage = pager.getCurrentItem();

        int leftIndicators = 0, rightIndicators = 0;

        // The current page gets no dot. Example: 5 pages with page 2 current give 2 dots on the
        // left and 2 on the right. If the current index is not below pagesCount, every page counts
        // as left.
        boolean evaluatingLeft = true;
        for(int i=0; i<pagesCount; i++) {
            if (i == currentPage)
                evaluatingLeft = false;
            else if (evaluatingLeft)
                leftIndicators++;
            else
                rightIndicators++;
        }

        leftText.setText(buildDots(leftIndicators));
        rightText.setText(buildDots(rightIndicators));

        if (invokeListener) {

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {}

                @Override
                public void onPageScrollStateChanged(int state) {}

                @Override
                public void onPageSelected(int page) {
                    // Passing false here stops each page change from registering yet another
                    // listener.
                    updateIndicator(pager, pagesCount, false, visibilityOnLeft);

                    // With visibilityOnLeft, the whole indicator hides on the last page and
                    // reappears on any other page. This only happens on page changes, not on the
                    // first call.
                    if (visibilityOnLeft) {
                        if (page == (pagesCount-1))
                            DottedIndicator.getIndicatorView(DottedIndicator.this).setVisibility(View.INVISIBLE);
                        else
                            DottedIndicator.getIndicatorView(DottedIndicator.this).setVisibility(View.VISIBLE);
                    }
                }

            });
        }
    }

    public DottedIndicator(Context c, View rootView) {

        context = c;

        dotSymbol = context.getString(R.string.symbol_list_dot);
        indicatorView = rootView.findViewById(R.id.dotted_indicator);

        leftText = indicatorView.findViewById(R.id.dotted_indicator_left);
        rightText = indicatorView.findViewById(R.id.dotted_indicator_right);

        indicatorView.setVisibility(View.VISIBLE);
    }

}
