package com.jalvetec.laihuabase.widget.stacklayout;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal card stack: the active card sits at the left padding, the cards after it follow to
 * its right one card width apart, and the cards before it are stacked under it. RecommendSnapHelper
 * snaps the scroll to whole cards.
 */
public class StackLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    /** Horizontal scroll in pixels; card i is active when the offset is i * cardWidth. */
    private int scrollOffset = 0;
    private int cardWidth = 0;

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            scrollOffset = 0;
            return;
        }
        fill(recycler);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dx == 0) return 0;
        int max = Math.max(0, (getItemCount() - 1) * cardWidth);
        int target = Math.max(0, Math.min(max, scrollOffset + dx));
        int consumed = target - scrollOffset;
        scrollOffset = target;
        fill(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        if (position < 0 || position >= getItemCount()) return;
        scrollOffset = position * cardWidth;
        requestLayout();
    }

    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int count = getItemCount();
        if (cardWidth == 0 && count > 0) {
            View first = recycler.getViewForPosition(0);
            addView(first);
            measureChildWithMargins(first, 0, 0);
            cardWidth = getDecoratedMeasuredWidth(first);
            removeAndRecycleView(first, recycler);
        }
        int left0 = getPaddingLeft();
        int top = getPaddingTop();
        int active = getActiveCardPosition();
        // Cards before the active one are added first, so later cards draw on top of them.
        for (int i = 0; i < count; i++) {
            int left = left0 + i * cardWidth - scrollOffset;
            if (i < active) {
                // Only the card directly under the active one is kept; the rest are hidden.
                if (i != active - 1) continue;
                left = left0;
            }
            if (left > getWidth()) break;
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            layoutDecorated(child, left, top, left + getDecoratedMeasuredWidth(child),
                    top + getDecoratedMeasuredHeight(child));
        }
    }

    public int getCardWidth() {
        return cardWidth;
    }

    /** The card nearest the stack position, or NO_POSITION while nothing is laid out. */
    public int getActiveCardPosition() {
        if (getItemCount() == 0 || cardWidth == 0) return RecyclerView.NO_POSITION;
        int position = (scrollOffset + cardWidth / 2) / cardWidth;
        return Math.min(position, getItemCount() - 1);
    }

    /** Current left edge of the active card. */
    public int getActiveCardLeft() {
        int active = getActiveCardPosition();
        if (active == RecyclerView.NO_POSITION) return getPaddingLeft();
        return getPaddingLeft() + active * cardWidth - scrollOffset;
    }

    /** The view of the active card, the one the stack snaps to. */
    public View getSnapViewByHeight() {
        int active = getActiveCardPosition();
        if (active == RecyclerView.NO_POSITION) return null;
        return findViewByPosition(active);
    }

    public LinearSmoothScroller getSmoothScroller(RecyclerView recyclerView) {
        return new LinearSmoothScroller(recyclerView.getContext());
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) return null;
        return new PointF(targetPosition < getActiveCardPosition() ? -1f : 1f, 0f);
    }
}
