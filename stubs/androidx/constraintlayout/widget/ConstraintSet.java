// Stand-in for androidx.constraintlayout.widget.ConstraintSet: a set of per-view constraints that
// can be copied from a ConstraintLayout, changed, and applied back to its children's LayoutParams.
package androidx.constraintlayout.widget;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ConstraintSet {
    public static final int UNSET = ConstraintLayout.LayoutParams.UNSET;
    public static final int MATCH_CONSTRAINT = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
    public static final int WRAP_CONTENT = ConstraintLayout.LayoutParams.WRAP_CONTENT;
    public static final int MATCH_CONSTRAINT_WRAP = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_WRAP;
    public static final int MATCH_CONSTRAINT_SPREAD = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_SPREAD;
    public static final int PARENT_ID = ConstraintLayout.LayoutParams.PARENT_ID;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int VISIBLE = View.VISIBLE;
    public static final int INVISIBLE = View.INVISIBLE;
    public static final int GONE = View.GONE;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int TOP = 3;
    public static final int BOTTOM = 4;
    public static final int BASELINE = 5;
    public static final int START = 6;
    public static final int END = 7;
    public static final int CHAIN_SPREAD = 0;
    public static final int CHAIN_SPREAD_INSIDE = 1;
    public static final int CHAIN_PACKED = 2;

    static final class Constraint {
        final ConstraintLayout.LayoutParams params;
        int visibility = View.VISIBLE;
        float alpha = 1f;

        Constraint(ConstraintLayout.LayoutParams params) {
            this.params = params;
        }
    }

    private final Map<Integer, Constraint> mConstraints = new HashMap<>();

    private Constraint get(int id) {
        Constraint c = mConstraints.get(id);
        if (c == null) {
            c = new Constraint(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT));
            mConstraints.put(id, c);
        }
        return c;
    }

    /**
     * A child without an id gets no check here and is simply left alone, while the library's
     * applyTo throws for a child that has no id.
     */
    public void applyTo(ConstraintLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            Constraint c = mConstraints.get(child.getId());
            if (c == null) continue;
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(c.params);
            child.setLayoutParams(lp);
            child.setVisibility(c.visibility);
            child.setAlpha(c.alpha);
        }
        layout.requestLayout();
    }

    public void connect(int startID, int startSide, int endID, int endSide) {
        connect(startID, startSide, endID, endSide, -1);
    }

    public void connect(int startID, int startSide, int endID, int endSide, int margin) {
        ConstraintLayout.LayoutParams p = get(startID).params;
        // An endSide that this startSide cannot join, such as LEFT to TOP, just clears both links
        // of that side here, while the library throws IllegalArgumentException.
        switch (startSide) {
            case LEFT:
                p.leftToLeft = endSide == LEFT ? endID : UNSET;
                p.leftToRight = endSide == RIGHT ? endID : UNSET;
                // Negative margins are not stored here, and -1 stands for the four-argument form,
                // while the library's five-argument connect stores whatever margin it is given.
                if (margin >= 0) p.leftMargin = margin;
                break;
            case RIGHT:
                p.rightToLeft = endSide == LEFT ? endID : UNSET;
                p.rightToRight = endSide == RIGHT ? endID : UNSET;
                if (margin >= 0) p.rightMargin = margin;
                break;
            case TOP:
                p.topToTop = endSide == TOP ? endID : UNSET;
                p.topToBottom = endSide == BOTTOM ? endID : UNSET;
                p.baselineToBaseline = UNSET;
                if (margin >= 0) p.topMargin = margin;
                break;
            case BOTTOM:
                p.bottomToBottom = endSide == BOTTOM ? endID : UNSET;
                p.bottomToTop = endSide == TOP ? endID : UNSET;
                p.baselineToBaseline = UNSET;
                if (margin >= 0) p.bottomMargin = margin;
                break;
            case BASELINE:
                // endSide is not read in this branch, so any end side makes a baseline-to-baseline
                // link.
                p.baselineToBaseline = endID;
                p.topToTop = p.topToBottom = p.bottomToTop = p.bottomToBottom = UNSET;
                break;
            case START:
                p.startToStart = endSide == START ? endID : UNSET;
                p.startToEnd = endSide == END ? endID : UNSET;
                if (margin >= 0) p.setMarginStart(margin);
                break;
            case END:
                p.endToEnd = endSide == END ? endID : UNSET;
                p.endToStart = endSide == START ? endID : UNSET;
                if (margin >= 0) p.setMarginEnd(margin);
                break;
            default:
                throw new IllegalArgumentException("unknown side " + startSide);
        }
    }

    public void setDimensionRatio(int viewId, String ratio) {
        get(viewId).params.dimensionRatio = ratio;
    }
}
