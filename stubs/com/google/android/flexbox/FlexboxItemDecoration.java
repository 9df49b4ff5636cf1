// Stand-in for Flexbox's FlexboxItemDecoration: the drawable's width is kept right of each item
// and its height below it, and the drawable is drawn in those gaps.
package com.google.android.flexbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FlexboxItemDecoration extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 1 << 1;
    public static final int BOTH = HORIZONTAL | VERTICAL;

    private Drawable drawable;
    private int orientation = BOTH;

    /**
     * The context is ignored, so there is no divider and no offset until setDrawable is called;
     * the library's constructor starts with the theme's list divider.
     */
    public FlexboxItemDecoration(Context context) {
    }

    public void setDrawable(Drawable drawable) {
        if (drawable == null) throw new IllegalArgumentException("Drawable cannot be null.");
        this.drawable = drawable;
    }

    private int dividerWidth() {
        return drawable == null || (orientation & VERTICAL) == 0 ? 0 : Math.max(0, drawable.getIntrinsicWidth());
    }

    private int dividerHeight() {
        return drawable == null || (orientation & HORIZONTAL) == 0 ? 0 : Math.max(0, drawable.getIntrinsicHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, dividerWidth(), dividerHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (drawable == null) return;
        int w = dividerWidth();
        int h = dividerHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (w > 0) {
                drawable.setBounds(child.getRight(), child.getTop(), child.getRight() + w, child.getBottom());
                drawable.draw(c);
            }
            if (h > 0) {
                drawable.setBounds(child.getLeft(), child.getBottom(), child.getRight() + w, child.getBottom() + h);
                drawable.draw(c);
            }
        }
    }
}
