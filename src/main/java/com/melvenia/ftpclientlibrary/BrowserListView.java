/*
 * A ListView that can save and restore its place as a ScrollPosition of first visible row and that
 * row's pixel top, and that makes awakenScrollBars public.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public final class BrowserListView extends ListView
{
    public BrowserListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean awakenScrollBars()
    {
        return super.awakenScrollBars();
    }

    public ScrollPosition getScrollPosition()
    {
        View view = getChildAt(0);

        // With no child views, as in an empty list, it reports row 0 at offset 0.
        return view != null ? new ScrollPosition(getFirstVisiblePosition(), view.getTop()) : new ScrollPosition(0, 0);
    }

    public void setScrollPosition(ScrollPosition scrollPosition)
    {
        setSelectionFromTop(scrollPosition.getPosition(), scrollPosition.getTop());
    }
}
