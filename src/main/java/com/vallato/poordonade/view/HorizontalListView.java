/*
 * Horizontal scroll view with a single horizontal LinearLayout child. That child holds a view for
 * every adapter item at once, with no recycling.
 */
package com.vallato.poordonade.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向滚动的一行，显示适配器的全部条目
 */
public class HorizontalListView extends HorizontalScrollView {

    private LinearLayout row;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setAdapter(ListAdapter adapter) {
        // Old views are dropped first, so calling setAdapter again replaces the items. getView
        // receives no convertView, so every item is built new. An empty adapter leaves an empty
        // row.
        row.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            row.addView(adapter.getView(i, null, row));
        }
    }
}
