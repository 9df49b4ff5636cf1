// Stand-in for androidx.recyclerview.widget.LinearSmoothScroller: brings a target position into view
// and aligns it by its snap preference.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

public class LinearSmoothScroller extends RecyclerView.SmoothScroller {
    public static final int SNAP_TO_START = -1;
    public static final int SNAP_TO_END = 1;
    public static final int SNAP_TO_ANY = 0;

    /**
     * This class only ever clears the vector, while the library fills it in onSeekTargetStep while
     * seeking the target. Here both snap preferences stay SNAP_TO_ANY unless a subclass sets it.
     */
    protected PointF mTargetVector;
    private final DisplayMetrics mDisplayMetrics;
    private float mMillisPerPixel = -1f;

    public LinearSmoothScroller(Context context) {
        mDisplayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
        mTargetVector = null;
    }

    @Override
    protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
        int dx = calculateDxToMakeVisible(targetView, getHorizontalSnapPreference());
        int dy = calculateDyToMakeVisible(targetView, getVerticalSnapPreference());
        int distance = (int) Math.sqrt(dx * dx + dy * dy);
        int time = calculateTimeForDeceleration(distance);
        // The library calls update only when time is positive and passes a DecelerateInterpolator.
        // This stub also updates with zero time and always passes null.
        if (time > 0) action.update(-dx, -dy, time, null);
        else action.update(-dx, -dy, 0, null);
    }

    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return 25f / displayMetrics.densityDpi;
    }

    private float getSpeedPerPixel() {
        if (mMillisPerPixel < 0) mMillisPerPixel = calculateSpeedPerPixel(mDisplayMetrics);
        return mMillisPerPixel;
    }

    protected int calculateTimeForDeceleration(int dx) {
        return (int) Math.ceil(calculateTimeForScrolling(dx) / .3356);
    }

    protected int calculateTimeForScrolling(int dx) {
        return (int) Math.ceil(Math.abs(dx) * getSpeedPerPixel());
    }

    protected int getHorizontalSnapPreference() {
        return mTargetVector == null || mTargetVector.x == 0 ? SNAP_TO_ANY : mTargetVector.x > 0 ? SNAP_TO_END : SNAP_TO_START;
    }

    protected int getVerticalSnapPreference() {
        return mTargetVector == null || mTargetVector.y == 0 ? SNAP_TO_ANY : mTargetVector.y > 0 ? SNAP_TO_END : SNAP_TO_START;
    }

    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        switch (snapPreference) {
            case SNAP_TO_START:
                return boxStart - viewStart;
            case SNAP_TO_END:
                return boxEnd - viewEnd;
            case SNAP_TO_ANY:
                int dtStart = boxStart - viewStart;
                if (dtStart > 0) return dtStart;
                int dtEnd = boxEnd - viewEnd;
                if (dtEnd < 0) return dtEnd;
                break;
            default:
                throw new IllegalArgumentException("snap preference should be one of the constants defined in SmoothScroller, starting with SNAP_");
        }
        return 0;
    }

    public int calculateDyToMakeVisible(View view, int snapPreference) {
        RecyclerView.LayoutManager lm = getLayoutManager();
        if (lm == null || !lm.canScrollVertically()) return 0;
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        int top = lm.getDecoratedTop(view) - params.topMargin;
        int bottom = lm.getDecoratedBottom(view) + params.bottomMargin;
        int start = lm.getPaddingTop();
        int end = lm.getHeight() - lm.getPaddingBottom();
        return calculateDtToFit(top, bottom, start, end, snapPreference);
    }

    public int calculateDxToMakeVisible(View view, int snapPreference) {
        RecyclerView.LayoutManager lm = getLayoutManager();
        if (lm == null || !lm.canScrollHorizontally()) return 0;
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        int left = lm.getDecoratedLeft(view) - params.leftMargin;
        int right = lm.getDecoratedRight(view) + params.rightMargin;
        int start = lm.getPaddingLeft();
        int end = lm.getWidth() - lm.getPaddingRight();
        return calculateDtToFit(left, right, start, end, snapPreference);
    }
}
