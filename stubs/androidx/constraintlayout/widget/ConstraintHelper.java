// Stand-in for androidx.constraintlayout.widget.ConstraintHelper: an invisible view of a
// ConstraintLayout that refers to other children by id (app:constraint_referenced_ids).
package androidx.constraintlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

public abstract class ConstraintHelper extends View {
    protected int[] mIds = new int[0];
    protected int mCount;
    private String mReferenceIds;

    public ConstraintHelper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConstraintHelper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ConstraintAttrs a = ConstraintAttrs.obtain(context, attrs, "constraint_referenced_ids");
        if (a != null) {
            mReferenceIds = a.getString("constraint_referenced_ids");
            a.recycle();
        }
        // Names are resolved only once, here in the constructor; ConstraintHelper also re-applies
        // them when it is attached to its layout.
        if (mReferenceIds != null) setIds(mReferenceIds);
    }

    private void setIds(String names) {
        List<Integer> ids = new ArrayList<>();
        for (String part : names.split(",")) {
            String name = part.trim();
            if (name.isEmpty()) continue;
            int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
            if (id != 0) ids.add(id);
        }
        int[] out = new int[ids.size()];
        for (int i = 0; i < out.length; i++) out[i] = ids.get(i);
        setReferencedIds(out);
    }

    public int[] getReferencedIds() {
        int[] out = new int[mCount];
        System.arraycopy(mIds, 0, out, 0, mCount);
        return out;
    }

    public void setReferencedIds(int[] ids) {
        mIds = ids == null ? new int[0] : ids.clone();
        mCount = mIds.length;
        requestLayout();
    }

    protected List<View> referencedViews() {
        List<View> out = new ArrayList<>();
        ViewParent parent = getParent();
        if (!(parent instanceof ConstraintLayout)) return out;
        ConstraintLayout layout = (ConstraintLayout) parent;
        for (int i = 0; i < mCount; i++) {
            View v = layout.getViewById(mIds[i]);
            if (v != null) out.add(v);
        }
        return out;
    }

    /** Called by the ConstraintLayout before it measures its children. */
    public void updatePreLayout(ConstraintLayout container) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
    }
}
