/*
 * Tab strip that draws an accent-colored bar, of the theme's indicator height, along its bottom
 * edge under the tab at position. As setPosition reports a scroll offset, the bar slides and
 * resizes toward the next tab.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public final class TabBarLayout extends LinearLayout {
    private final Paint paint;
    private final float indicatorHeight;
    private int position;
    private float positionOffset;

    public TabBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout doesn't call onDraw by default, so without this the bar would never appear.
        setWillNotDraw(false);
        indicatorHeight = AppUtils.getThemeFloatDimension((Activity) context, R.attr.tabIndicatorHeight);
        paint = new Paint();
        paint.setColor(AppUtils.getThemeColor((Activity) context, R.attr.colorAccent));
    }

    protected void setPosition(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        View tab = getChildAt(position);
        int tabWidth = tab.getWidth();
        float left = tab.getLeft() + positionOffset * tabWidth;
        float top = getHeight() - indicatorHeight;
        float right;
        float bottom = getHeight();
        if (positionOffset == 0) {
            right = left + tabWidth;
        } else {
            View nextTab = getChildAt(position + 1);
            // The width blends from this tab's to the next one's. For tabs 100 and 60 wide at
            // offset 0.5 it is 100 - 40 * 0.5 = 80, with left shifted by 50.
            right = left + (tabWidth - (tabWidth - nextTab.getWidth()) * positionOffset);
        }
        canvas.drawRect(left, top, right, bottom, paint);
    }
}
