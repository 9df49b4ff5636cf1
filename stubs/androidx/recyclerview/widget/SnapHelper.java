// Stand-in for androidx.recyclerview.widget.SnapHelper: after a fling or when scrolling stops,
// moves the RecyclerView so that the snap view is aligned.
package androidx.recyclerview.widget;

import android.view.View;

public abstract class SnapHelper extends RecyclerView.OnFlingListener {
    RecyclerView mRecyclerView;
    private boolean mSnapping;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        boolean mScrolled = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && mScrolled) {
                mScrolled = false;
                snapToTargetExistingView();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dx != 0 || dy != 0) mScrolled = true;
        }
    };

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        // The library snaps a fling only when either velocity exceeds the RecyclerView's minimum
        // fling velocity; this stub takes any velocity.
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        if (lm == null || mRecyclerView.getAdapter() == null) return false;
        if (!(lm instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) return false;
        RecyclerView.SmoothScroller scroller = createScroller(lm);
        if (scroller == null) return false;
        int target = findTargetSnapPosition(lm, velocityX, velocityY);
        if (target == RecyclerView.NO_POSITION) return false;
        scroller.setTargetPosition(target);
        lm.startSmoothScroll(scroller);
        return true;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        if (mRecyclerView == recyclerView) return;
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
            mRecyclerView.setOnFlingListener(null);
        }
        mRecyclerView = recyclerView;
        if (mRecyclerView != null) {
            if (mRecyclerView.getOnFlingListener() != null) {
                throw new IllegalStateException("An instance of OnFlingListener already set.");
            }
            mRecyclerView.addOnScrollListener(mScrollListener);
            mRecyclerView.setOnFlingListener(this);
            snapToTargetExistingView();
        }
    }

    public int[] calculateScrollDistance(int velocityX, int velocityY) {
        // The library runs a Scroller fling and returns its final offsets; here
        // v²/(2·2000·density) with v's sign is used, e.g. 4000 px/s at density 1 gives 4000.
        float decel = 2000f * (mRecyclerView != null ? mRecyclerView.getResources().getDisplayMetrics().density : 1f);
        int dx = (int) (Math.signum(velocityX) * velocityX * (float) velocityX / (2 * decel));
        int dy = (int) (Math.signum(velocityY) * velocityY * (float) velocityY / (2 * decel));
        return new int[]{dx, dy};
    }

    protected RecyclerView.SmoothScroller createScroller(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider) || mRecyclerView == null) {
            return null;
        }
        return new LinearSmoothScroller(mRecyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                if (mRecyclerView == null) return;
                int[] d = calculateDistanceToFinalSnap(mRecyclerView.getLayoutManager(), targetView);
                // The library passes a deceleration time and interpolator; here duration 0 and
                // null are given.
                if (d != null) action.update(d[0], d[1], 0, null);
            }
        };
    }

    void snapToTargetExistingView() {
        if (mRecyclerView == null || mSnapping) return;
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        if (lm == null) return;
        View snapView = findSnapView(lm);
        if (snapView == null) return;
        int[] d = calculateDistanceToFinalSnap(lm, snapView);
        if (d != null && (d[0] != 0 || d[1] != 0)) {
            mSnapping = true;
            try {
                mRecyclerView.smoothScrollBy(d[0], d[1]);
            } finally {
                mSnapping = false;
            }
        }
    }

    public abstract int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView);

    public abstract View findSnapView(RecyclerView.LayoutManager layoutManager);

    public abstract int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY);
}
