// Stand-in for androidx.recyclerview.widget.LinearSnapHelper: snaps the child closest to the
// centre of the RecyclerView to its centre.
package androidx.recyclerview.widget;

import android.graphics.PointF;
import android.view.View;

public class LinearSnapHelper extends SnapHelper {
    private OrientationHelper helper(RecyclerView.LayoutManager lm) {
        return lm.canScrollVertically() ? OrientationHelper.createVerticalHelper(lm)
                : OrientationHelper.createHorizontalHelper(lm);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToCenter(targetView, OrientationHelper.createHorizontalHelper(layoutManager));
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToCenter(targetView, OrientationHelper.createVerticalHelper(layoutManager));
        }
        return out;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) return RecyclerView.NO_POSITION;
        int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) return RecyclerView.NO_POSITION;
        View current = findSnapView(layoutManager);
        if (current == null) return RecyclerView.NO_POSITION;
        int currentPosition = layoutManager.getPosition(current);
        PointF vectorForEnd = ((RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager)
                .computeScrollVectorForPosition(itemCount - 1);
        if (vectorForEnd == null) return RecyclerView.NO_POSITION;
        OrientationHelper h = helper(layoutManager);
        // The library divides the fling distance by the average distance per attached child; this
        // stub uses the snap view's size alone.
        int size = Math.max(1, h.getDecoratedMeasurement(current));
        int[] distance = calculateScrollDistance(velocityX, velocityY);
        int jump = (layoutManager.canScrollHorizontally() ? distance[0] : distance[1]) / size;
        float sign = layoutManager.canScrollHorizontally() ? vectorForEnd.x : vectorForEnd.y;
        if (sign < 0) jump = -jump;
        if (jump == 0) return RecyclerView.NO_POSITION;
        int target = currentPosition + jump;
        return Math.max(0, Math.min(target, itemCount - 1));
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        OrientationHelper h = helper(layoutManager);
        int count = layoutManager.getChildCount();
        if (count == 0) return null;
        // The library uses getEnd()/2 as the centre when the layout manager does not clip to
        // padding; this stub always uses the padded centre, as does distanceToCenter.
        int center = h.getStartAfterPadding() + h.getTotalSpace() / 2;
        View closest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            View child = layoutManager.getChildAt(i);
            int childCenter = h.getDecoratedStart(child) + h.getDecoratedMeasurement(child) / 2;
            int d = Math.abs(childCenter - center);
            if (d < best) {
                best = d;
                closest = child;
            }
        }
        return closest;
    }

    private int distanceToCenter(View targetView, OrientationHelper h) {
        int childCenter = h.getDecoratedStart(targetView) + h.getDecoratedMeasurement(targetView) / 2;
        int containerCenter = h.getStartAfterPadding() + h.getTotalSpace() / 2;
        return childCenter - containerCenter;
    }
}
