// Stand-in for androidx.recyclerview.widget.StaggeredGridLayoutManager: laid out as an even grid
// of spanCount columns (or rows), through an inner GridLayoutManager on the same RecyclerView.
package androidx.recyclerview.widget;

import android.graphics.PointF;
import android.view.View;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;
    public static final int GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS = 2;

    private final GridLayoutManager mGrid;

    public StaggeredGridLayoutManager(int spanCount, int orientation) {
        mGrid = new GridLayoutManager(null, spanCount, orientation, false);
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

    /**
     * Params come from the inner grid manager, while the library creates
     * StaggeredGridLayoutManager.LayoutParams, which carry a full-span flag; checkLayoutParams
     * likewise defers to the grid.
     */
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
}
