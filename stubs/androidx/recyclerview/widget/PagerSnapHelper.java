// Stand-in for androidx.recyclerview.widget.PagerSnapHelper: centre snapping that moves at most
// one page per fling.
package androidx.recyclerview.widget;

import android.view.View;

/**
 * Unlike androidx, extends LinearSnapHelper and ignores reverse layout direction.
 */
public class PagerSnapHelper extends LinearSnapHelper {
    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        View current = findSnapView(layoutManager);
        if (current == null) return RecyclerView.NO_POSITION;
        int pos = layoutManager.getPosition(current);
        int v = layoutManager.canScrollHorizontally() ? velocityX : velocityY;
        int target = v > 0 ? pos + 1 : v < 0 ? pos - 1 : pos;
        return Math.max(0, Math.min(target, layoutManager.getItemCount() - 1));
    }
}
