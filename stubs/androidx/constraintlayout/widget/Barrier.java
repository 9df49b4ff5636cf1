// Stand-in for androidx.constraintlayout.widget.Barrier: a line at the outermost edge (in its
// direction) of the views it references.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Barrier extends ConstraintHelper {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;
    /**
     * START and END are not swapped for right-to-left layouts in this stub; Barrier resolves START
     * to RIGHT and END to LEFT under RTL.
     */
    public static final int START = 5;
    public static final int END = 6;

    private int mType = LEFT;
    private int mMargin;
    private boolean mAllowsGoneWidgets = true;

    public Barrier(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Barrier(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ConstraintAttrs a = ConstraintAttrs.obtain(context, attrs, "barrierDirection", "barrierMargin", "barrierAllowsGoneWidgets");
        if (a != null) {
            mType = a.getInt("barrierDirection", LEFT);
            mMargin = a.getDimension("barrierMargin", 0);
            mAllowsGoneWidgets = a.getBoolean("barrierAllowsGoneWidgets", true);
            a.recycle();
        }
        setVisibility(GONE);
    }

    public int getType() {
        return mType;
    }

    public int getMargin() {
        return mMargin;
    }

    public boolean getAllowsGoneWidgets() {
        return mAllowsGoneWidgets;
    }

    boolean isHorizontalLine() {
        return mType == TOP || mType == BOTTOM;
    }
}
