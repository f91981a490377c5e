/*
 * An item decoration that puts the same space on all four sides of every cell in a RecyclerView.
 */
package com.quaverio.newcircle.video;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 视频格子之间的间距
 */
public class MyPaddingDecoration extends RecyclerView.ItemDecoration {
    private int padding;

    public MyPaddingDecoration(Context context) {
        // 2 dp in pixels, truncated. At density 3.0 this is 6 px, and at 1.5 it is 3 px.
        padding = (int) (2 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each side gets the padding and neighbours add theirs, so cells sit twice the padding
        // apart.
        outRect.set(padding, padding, padding, padding);
    }
}
