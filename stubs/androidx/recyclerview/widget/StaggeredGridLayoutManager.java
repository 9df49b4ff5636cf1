// Stand-in for androidx.recyclerview.widget.StaggeredGridLayoutManager: laid out as an even grid
// of spanCount columns (or rows), through an inner GridLayoutManager on the same RecyclerView.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;
    public static final int GAP_HANDLING_NONE = 0;
    public static final int GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS = 2;

    private final GridLayoutManager mGrid;
    private int mGapStrategy = GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS;

    public StaggeredGridLayoutManager(int spanCount, int orientation) {
        mGrid = new GridLayoutManager(null, spanCount, orientation, false);
    }

    public StaggeredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Properties p = getProperties(context, attrs, defStyleAttr, defStyleRes);
        mGrid = new GridLayoutManager(context, p.spanCount, p.orientation, p.reverseLayout);
    }

    @Override
    void setRecyclerView(RecyclerView rv) {
        super.setRecyclerView(rv);
        mGrid.setRecyclerView(rv);
    }

    @Override
    void setMeasureSpecs(int wSpec, int hSpec) {
        super.setMeasureSpecs(wSpec, hSpec);
        mGrid.setMeasureSpecs(wSpec, hSpec);
    }

    @Override
    void setExactMeasureSpecsFrom(RecyclerView rv) {
        super.setExactMeasureSpecsFrom(rv);
        mGrid.setExactMeasureSpecsFrom(rv);
    }

    public void setSpanCount(int spanCount) {
        mGrid.setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return mGrid.getSpanCount();
    }

    public void setOrientation(int orientation) {
        mGrid.setOrientation(orientation);
    }

    public int getOrientation() {
        return mGrid.getOrientation();
    }

    public void setReverseLayout(boolean reverseLayout) {
        mGrid.setReverseLayout(reverseLayout);
    }

    public void setGapStrategy(int gapStrategy) {
        mGapStrategy = gapStrategy;
    }

    public int getGapStrategy() {
        return mGapStrategy;
    }

    public void invalidateSpanAssignments() {
        requestLayout();
    }

    public int[] findFirstVisibleItemPositions(int[] into) {
        return fill(into, mGrid.findFirstVisibleItemPosition());
    }

    public int[] findLastVisibleItemPositions(int[] into) {
        return fill(into, mGrid.findLastVisibleItemPosition());
    }

    public int[] findFirstCompletelyVisibleItemPositions(int[] into) {
        return fill(into, mGrid.findFirstCompletelyVisibleItemPosition());
    }

    public int[] findLastCompletelyVisibleItemPositions(int[] into) {
        return fill(into, mGrid.findLastCompletelyVisibleItemPosition());
    }

    private int[] fill(int[] into, int position) {
        int spans = getSpanCount();
        if (into == null) into = new int[spans];
        for (int i = 0; i < into.length; i++) {
            into[i] = position == RecyclerView.NO_POSITION ? RecyclerView.NO_POSITION : position + i;
        }
        return into;
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        mGrid.scrollToPositionWithOffset(position, offset);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return mGrid.generateDefaultLayoutParams();
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams lp) {
        return mGrid.generateLayoutParams(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return mGrid.checkLayoutParams(lp);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        mGrid.onLayoutChildren(recycler, state);
    }

    @Override
    public boolean canScrollHorizontally() {
        return mGrid.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return mGrid.canScrollVertically();
    }

    @Override
    boolean canScrollInDirection(int direction) {
        return mGrid.canScrollInDirection(direction);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mGrid.scrollHorizontallyBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mGrid.scrollVerticallyBy(dy, recycler, state);
    }

    @Override
    public void scrollToPosition(int position) {
        mGrid.scrollToPosition(position);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        return mGrid.computeScrollVectorForPosition(targetPosition);
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return mGrid.computeVerticalScrollOffset(state);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return mGrid.computeVerticalScrollExtent(state);
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return mGrid.computeVerticalScrollRange(state);
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return mGrid.computeHorizontalScrollOffset(state);
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return mGrid.computeHorizontalScrollExtent(state);
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return mGrid.computeHorizontalScrollRange(state);
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {
        private boolean mFullSpan;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(android.view.ViewGroup.LayoutParams source) {
            super(source);
        }

        public void setFullSpan(boolean fullSpan) {
            mFullSpan = fullSpan;
        }

        public boolean isFullSpan() {
            return mFullSpan;
        }
    }
}
