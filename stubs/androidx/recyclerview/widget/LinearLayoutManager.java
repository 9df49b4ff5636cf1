// Stand-in for androidx.recyclerview.widget.LinearLayoutManager: lays items out in a vertical or
// horizontal line (GridLayoutManager reuses it with several spans per line), fills the visible
// space from an anchor item, recycles items that leave, and scrolls by moving the anchor.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class LinearLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;
    public static final int INVALID_OFFSET = Integer.MIN_VALUE;

    int mOrientation = VERTICAL;
    boolean mReverseLayout;
    /**
     * No public setter exists, unlike the library's setStackFromEnd; when true, a first layout
     * with no children starts from the last item and aligns it to the end.
     */
    boolean mStackFromEnd;
    /**
     * The anchor lives only in these fields: this class does not override onSaveInstanceState or
     * onRestoreInstanceState, which the library class uses to keep the scroll position.
     */
    private int mAnchorPosition = 0;
    private int mAnchorOffset = 0;
    private int mPendingScrollPosition = RecyclerView.NO_POSITION;
    private int mPendingScrollOffset = INVALID_OFFSET;
    /**
     * Being private with no setter, this always stays false, so onDetachedFromWindow never
     * recycles here; the library's setRecycleChildrenOnDetach turns it on, and its version also
     * clears the recycler afterwards.
     */
    private boolean mRecycleChildrenOnDetach;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        setOrientation(orientation);
        setReverseLayout(reverseLayout);
    }

    // ---------------------------------------------------------------- properties
    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Unlike the library, no check is made that the call comes outside a layout or scroll.
     */
    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        if (orientation == mOrientation) return;
        mOrientation = orientation;
        requestLayout();
    }

    public boolean getReverseLayout() {
        return mReverseLayout;
    }

    /**
     * The flag is stored but only read by computeScrollVectorForPosition: layoutFrom always fills
     * from the start edge in adapter order, whereas the library lays items out from the end when
     * reverse layout is on; an unchanged value still requests a layout here.
     */
    public void setReverseLayout(boolean reverseLayout) {
        mReverseLayout = reverseLayout;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    // ---------------------------------------------------------------- spans (grid support)
    int spanCountInternal() {
        return 1;
    }

    int spanSizeInternal(int position) {
        return 1;
    }

    private int lineEnd(int startPos, int count) {
        int spans = spanCountInternal();
        if (spans <= 1) return startPos + 1;
        int used = 0;
        int p = startPos;
        while (p < count) {
            int s = Math.min(spans, Math.max(1, spanSizeInternal(p)));
            if (used + s > spans) break;
            used += s;
            p++;
        }
        return Math.max(p, startPos + 1);
    }

    int lineStart(int position, int count) {
        if (spanCountInternal() <= 1) return position;
        int start = 0;
        while (start < count) {
            int end = lineEnd(start, count);
            if (position < end) return start;
            start = end;
        }
        return Math.max(0, position);
    }

    // ---------------------------------------------------------------- orientation helpers
    private int startEdge() {
        return mOrientation == VERTICAL ? getPaddingTop() : getPaddingLeft();
    }

    private boolean infinite() {
        return (mOrientation == VERTICAL ? getHeightMode() : getWidthMode()) == View.MeasureSpec.UNSPECIFIED;
    }

    private int endEdge() {
        if (infinite()) return Integer.MAX_VALUE / 2;
        return mOrientation == VERTICAL ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight();
    }

    private int crossStart() {
        return mOrientation == VERTICAL ? getPaddingLeft() : getPaddingTop();
    }

    private int crossSpace() {
        return mOrientation == VERTICAL ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    int decoratedStart(View v) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        return mOrientation == VERTICAL ? getDecoratedTop(v) - lp.topMargin : getDecoratedLeft(v) - lp.leftMargin;
    }

    int decoratedEnd(View v) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        return mOrientation == VERTICAL ? getDecoratedBottom(v) + lp.bottomMargin : getDecoratedRight(v) + lp.rightMargin;
    }

    private int mainSize(View v) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        return mOrientation == VERTICAL ? getDecoratedMeasuredHeight(v) + lp.topMargin + lp.bottomMargin
                : getDecoratedMeasuredWidth(v) + lp.leftMargin + lp.rightMargin;
    }

    private int crossSize(View v) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        return mOrientation == VERTICAL ? getDecoratedMeasuredWidth(v) + lp.leftMargin + lp.rightMargin
                : getDecoratedMeasuredHeight(v) + lp.topMargin + lp.bottomMargin;
    }

    private void measureInLine(View child, int spanSize) {
        int spans = spanCountInternal();
        if (spans <= 1) {
            measureChildWithMargins(child, 0, 0);
            return;
        }
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        android.graphics.Rect insets = new android.graphics.Rect();
        calculateItemDecorationsForChild(child, insets);
        int cross = crossSpace() * spanSize / spans;
        if (mOrientation == VERTICAL) {
            int h = lp.leftMargin + lp.rightMargin + insets.left + insets.right;
            int wSpec = getChildMeasureSpec(cross, View.MeasureSpec.EXACTLY, h,
                    lp.width == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.MATCH_PARENT : lp.width, false);
            int hSpec = getChildMeasureSpec(getHeight(), getHeightMode(),
                    lp.topMargin + lp.bottomMargin + insets.top + insets.bottom, lp.height, true);
            child.measure(wSpec, hSpec);
        } else {
            int v = lp.topMargin + lp.bottomMargin + insets.top + insets.bottom;
            int hSpec = getChildMeasureSpec(cross, View.MeasureSpec.EXACTLY, v,
                    lp.height == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.MATCH_PARENT : lp.height, false);
            int wSpec = getChildMeasureSpec(getWidth(), getWidthMode(),
                    lp.leftMargin + lp.rightMargin + insets.left + insets.right, lp.width, true);
            child.measure(wSpec, hSpec);
        }
    }

    /** Adds, measures and places the items [from, to) as one line starting (or ending) at {@code edge}. */
    private int layoutLine(RecyclerView.Recycler recycler, int from, int to, int edge, boolean prepend) {
        List<View> views = new ArrayList<>();
        int size = 0;
        int insertAt = 0;
        for (int p = from; p < to; p++) {
            View v = recycler.getViewForPosition(p);
            if (prepend) addView(v, insertAt++);
            else addView(v);
            measureInLine(v, Math.max(1, Math.min(spanCountInternal(), spanSizeInternal(p))));
            size = Math.max(size, mainSize(v));
            views.add(v);
        }
        int lineStart = prepend ? edge - size : edge;
        int spans = spanCountInternal();
        int cross = crossStart();
        int spanIndex = 0;
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            int p = from + i;
            int c0 = spans <= 1 ? cross : cross + crossSpace() * spanIndex / spans;
            spanIndex += Math.max(1, Math.min(spans, spanSizeInternal(p)));
            int m = mainSize(v);
            int cs = crossSize(v);
            if (mOrientation == VERTICAL) {
                layoutDecoratedWithMargins(v, c0, lineStart, c0 + cs, lineStart + m);
            } else {
                layoutDecoratedWithMargins(v, lineStart, c0, lineStart + m, c0 + cs);
            }
        }
        return size;
    }

    private void offsetAll(int d) {
        if (mOrientation == VERTICAL) offsetChildrenVertical(d);
        else offsetChildrenHorizontal(d);
    }

    /** Lays out from the line at {@code anchor} placed at {@code offset} from the start edge. */
    private void layoutFrom(RecyclerView.Recycler recycler, RecyclerView.State state, int anchor, int offset) {
        int count = state.getItemCount();
        int start = startEdge();
        int end = endEdge();
        int firstPos = anchor;
        int firstStart = start + offset;
        int pos = anchor;
        int cur = firstStart;
        while (pos < count && cur < end) {
            int next = lineEnd(pos, count);
            cur += layoutLine(recycler, pos, next, cur, false);
            pos = next;
        }
        if (!infinite() && cur < end && (firstPos > 0 || firstStart < start)) {
            int shift = end - cur;
            offsetAll(shift);
            firstStart += shift;
            cur += shift;
        }
        while (firstStart > start && firstPos > 0) {
            int ls = lineStart(firstPos - 1, count);
            firstStart -= layoutLine(recycler, ls, firstPos, firstStart, true);
            firstPos = ls;
        }
        if (firstStart > start) {
            int shift = firstStart - start;
            offsetAll(-shift);
            firstStart -= shift;
            cur -= shift;
            while (pos < count && cur < end) {
                int next = lineEnd(pos, count);
                cur += layoutLine(recycler, pos, next, cur, false);
                pos = next;
            }
        }
        if (!infinite()) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View v = getChildAt(i);
                if (decoratedEnd(v) <= start || decoratedStart(v) >= end) {
                    if (getChildCount() > 1) removeAndRecycleView(v, recycler);
                }
            }
        }
        if (getChildCount() > 0) {
            View first = getChildAt(0);
            mAnchorPosition = lineStart(getPosition(first), count);
            mAnchorOffset = decoratedStart(first) - start;
        }
    }

    private View firstLiveChild() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            RecyclerView.ViewHolder h = RecyclerView.getChildViewHolderInt(v);
            if (h != null && !h.isRemoved() && (h.mFlags & RecyclerView.ViewHolder.FLAG_INVALID) == 0) return v;
        }
        return null;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (count == 0) {
            removeAndRecycleAllViews(recycler);
            mAnchorPosition = 0;
            mAnchorOffset = 0;
            return;
        }
        int anchor;
        int offset;
        boolean alignEnd = false;
        if (mPendingScrollPosition != RecyclerView.NO_POSITION) {
            anchor = Math.max(0, Math.min(mPendingScrollPosition, count - 1));
            if (mPendingScrollOffset != INVALID_OFFSET) {
                offset = mPendingScrollOffset;
            } else {
                View existing = findViewByPosition(anchor);
                View first = firstLiveChild();
                if (existing != null && decoratedStart(existing) >= startEdge() && decoratedEnd(existing) <= endEdge()) {
                    anchor = first != null ? getPosition(first) : anchor;
                    offset = first != null ? decoratedStart(first) - startEdge() : 0;
                } else {
                    offset = 0;
                    alignEnd = first != null && anchor > getPosition(first);
                }
            }
            mPendingScrollPosition = RecyclerView.NO_POSITION;
            mPendingScrollOffset = INVALID_OFFSET;
        } else {
            View first = firstLiveChild();
            if (first != null) {
                anchor = getPosition(first);
                offset = decoratedStart(first) - startEdge();
            } else if (mStackFromEnd && getChildCount() == 0) {
                anchor = count - 1;
                offset = 0;
                alignEnd = true;
            } else {
                anchor = mAnchorPosition;
                offset = mAnchorOffset;
            }
        }
        anchor = lineStart(Math.max(0, Math.min(anchor, count - 1)), count);
        detachAndScrapAttachedViews(recycler);
        layoutFrom(recycler, state, anchor, offset);
        if (alignEnd && !infinite()) {
            View target = findViewByPosition(Math.min(mPendingTargetForAlign(anchor), count - 1));
            if (target != null && decoratedEnd(target) > endEdge()) {
                int newOffset = endEdge() - decoratedEnd(target) + (decoratedStart(target) - startEdge());
                int targetLine = lineStart(getPosition(target), count);
                detachAndScrapAttachedViews(recycler);
                layoutFrom(recycler, state, targetLine, newOffset);
            }
        }
    }

    private int mPendingTargetForAlign(int anchor) {
        return anchor;
    }

    /**
     * Each scroll detaches every child and rebuilds the layout from the first child with its
     * offset moved by d, instead of shifting the existing children and filling the gap as the
     * library does; the consumed amount is read back from how far that child moved.
     */
    private int scrollBy(int d, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || d == 0) return 0;
        View ref = getChildAt(0);
        int refPos = getPosition(ref);
        int refStart = decoratedStart(ref);
        int count = state.getItemCount();
        if (count == 0) return 0;
        int anchor = lineStart(Math.min(refPos, count - 1), count);
        detachAndScrapAttachedViews(recycler);
        layoutFrom(recycler, state, anchor, refStart - startEdge() - d);
        View now = findViewByPosition(refPos);
        if (now != null) return refStart - decoratedStart(now);
        return d;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (mOrientation == HORIZONTAL) return 0;
        return scrollBy(dy, recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (mOrientation == VERTICAL) return 0;
        return scrollBy(dx, recycler, state);
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingScrollPosition = position;
        mPendingScrollOffset = INVALID_OFFSET;
        requestLayout();
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        mPendingScrollPosition = position;
        mPendingScrollOffset = offset;
        requestLayout();
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) return null;
        int firstPos = getPosition(getChildAt(0));
        int direction = targetPosition < firstPos != mReverseLayout ? -1 : 1;
        return mOrientation == HORIZONTAL ? new PointF(direction, 0) : new PointF(0, direction);
    }

    @Override
    boolean canScrollInDirection(int direction) {
        int count = getItemCount();
        if (getChildCount() == 0 || count == 0) return false;
        View first = getChildAt(0);
        View last = getChildAt(getChildCount() - 1);
        if (direction < 0) {
            return getPosition(first) > 0 || decoratedStart(first) < startEdge();
        }
        return getPosition(last) < count - 1 || decoratedEnd(last) > endEdge();
    }

    // ---------------------------------------------------------------- visible positions
    private int findOneVisibleChild(boolean fromStart, boolean completely) {
        int start = startEdge();
        int end = endEdge();
        int n = getChildCount();
        for (int k = 0; k < n; k++) {
            View v = getChildAt(fromStart ? k : n - 1 - k);
            int s = decoratedStart(v);
            int e = decoratedEnd(v);
            boolean visible = completely ? (s >= start && e <= end) : (e > start && s < end);
            if (visible) return getPosition(v);
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * The library also offers findLastVisibleItemPosition and
     * findLastCompletelyVisibleItemPosition; this stub has only these first-position lookups.
     */
    public int findFirstVisibleItemPosition() {
        return findOneVisibleChild(true, false);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return findOneVisibleChild(true, true);
    }

    // ---------------------------------------------------------------- scroll metrics
    private int avgItemSize() {
        int n = getChildCount();
        if (n == 0) return 0;
        View first = getChildAt(0);
        View last = getChildAt(n - 1);
        int items = Math.abs(getPosition(last) - getPosition(first)) + 1;
        int span = decoratedEnd(last) - decoratedStart(first);
        return Math.max(1, span / items);
    }

    private int scrollOffset() {
        if (getChildCount() == 0) return 0;
        View first = getChildAt(0);
        return getPosition(first) * avgItemSize() + (startEdge() - decoratedStart(first));
    }

    private int scrollExtent() {
        if (getChildCount() == 0) return 0;
        return Math.min(endEdge() - startEdge(),
                decoratedEnd(getChildAt(getChildCount() - 1)) - decoratedStart(getChildAt(0)));
    }

    private int scrollRange() {
        return getChildCount() == 0 ? 0 : avgItemSize() * getItemCount();
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollOffset();
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return scrollExtent();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return scrollRange();
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return scrollOffset();
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return scrollExtent();
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return scrollRange();
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        if (mRecycleChildrenOnDetach) removeAndRecycleAllViews(recycler);
    }
}
