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

    public void clone(ConstraintLayout layout) {
        mConstraints.clear();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            int id = child.getId();
            if (id == View.NO_ID) {
                throw new RuntimeException("All children of ConstraintLayout must have ids to use ConstraintSet");
            }
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) child.getLayoutParams();
            Constraint c = new Constraint(new ConstraintLayout.LayoutParams(lp));
            c.visibility = child.getVisibility();
            c.alpha = child.getAlpha();
            mConstraints.put(id, c);
        }
    }

    public void clone(ConstraintSet set) {
        mConstraints.clear();
        for (Map.Entry<Integer, Constraint> e : set.mConstraints.entrySet()) {
            Constraint c = new Constraint(new ConstraintLayout.LayoutParams(e.getValue().params));
            c.visibility = e.getValue().visibility;
            c.alpha = e.getValue().alpha;
            mConstraints.put(e.getKey(), c);
        }
    }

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

    public void applyToLayoutParams(int id, ConstraintLayout.LayoutParams layoutParams) {
        Constraint c = mConstraints.get(id);
        if (c != null) layoutParams.copyFrom(c.params);
    }

    public void connect(int startID, int startSide, int endID, int endSide) {
        connect(startID, startSide, endID, endSide, -1);
    }

    public void connect(int startID, int startSide, int endID, int endSide, int margin) {
        ConstraintLayout.LayoutParams p = get(startID).params;
        switch (startSide) {
            case LEFT:
                p.leftToLeft = endSide == LEFT ? endID : UNSET;
                p.leftToRight = endSide == RIGHT ? endID : UNSET;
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

    public void clear(int viewId) {
        mConstraints.remove(viewId);
    }

    public void clear(int viewId, int anchor) {
        Constraint c = mConstraints.get(viewId);
        if (c == null) return;
        ConstraintLayout.LayoutParams p = c.params;
        switch (anchor) {
            case LEFT:
                p.leftToLeft = p.leftToRight = UNSET;
                p.leftMargin = 0;
                break;
            case RIGHT:
                p.rightToLeft = p.rightToRight = UNSET;
                p.rightMargin = 0;
                break;
            case TOP:
                p.topToTop = p.topToBottom = UNSET;
                p.topMargin = 0;
                break;
            case BOTTOM:
                p.bottomToTop = p.bottomToBottom = UNSET;
                p.bottomMargin = 0;
                break;
            case BASELINE:
                p.baselineToBaseline = UNSET;
                break;
            case START:
                p.startToStart = p.startToEnd = UNSET;
                p.setMarginStart(0);
                break;
            case END:
                p.endToEnd = p.endToStart = UNSET;
                p.setMarginEnd(0);
                break;
            default:
                break;
        }
    }

    public void setMargin(int viewId, int anchor, int value) {
        ConstraintLayout.LayoutParams p = get(viewId).params;
        switch (anchor) {
            case LEFT:
                p.leftMargin = value;
                break;
            case RIGHT:
                p.rightMargin = value;
                break;
            case TOP:
                p.topMargin = value;
                break;
            case BOTTOM:
                p.bottomMargin = value;
                break;
            case START:
                p.setMarginStart(value);
                break;
            case END:
                p.setMarginEnd(value);
                break;
            default:
                break;
        }
    }

    public void setGoneMargin(int viewId, int anchor, int value) {
        ConstraintLayout.LayoutParams p = get(viewId).params;
        switch (anchor) {
            case LEFT:
                p.goneLeftMargin = value;
                break;
            case RIGHT:
                p.goneRightMargin = value;
                break;
            case TOP:
                p.goneTopMargin = value;
                break;
            case BOTTOM:
                p.goneBottomMargin = value;
                break;
            case START:
                p.goneStartMargin = value;
                break;
            case END:
                p.goneEndMargin = value;
                break;
            default:
                break;
        }
    }

    public void centerHorizontally(int viewId, int toView) {
        if (toView == PARENT_ID) {
            connect(viewId, LEFT, PARENT_ID, LEFT, 0);
            connect(viewId, RIGHT, PARENT_ID, RIGHT, 0);
        } else {
            connect(viewId, LEFT, toView, RIGHT, 0);
            connect(viewId, RIGHT, toView, LEFT, 0);
        }
        get(viewId).params.horizontalBias = 0.5f;
    }

    public void centerVertically(int viewId, int toView) {
        if (toView == PARENT_ID) {
            connect(viewId, TOP, PARENT_ID, TOP, 0);
            connect(viewId, BOTTOM, PARENT_ID, BOTTOM, 0);
        } else {
            connect(viewId, TOP, toView, BOTTOM, 0);
            connect(viewId, BOTTOM, toView, TOP, 0);
        }
        get(viewId).params.verticalBias = 0.5f;
    }

    public void setHorizontalBias(int viewId, float bias) {
        get(viewId).params.horizontalBias = bias;
    }

    public void setVerticalBias(int viewId, float bias) {
        get(viewId).params.verticalBias = bias;
    }

    public void setDimensionRatio(int viewId, String ratio) {
        get(viewId).params.dimensionRatio = ratio;
    }

    public void constrainWidth(int viewId, int width) {
        get(viewId).params.width = width;
    }

    public void constrainHeight(int viewId, int height) {
        get(viewId).params.height = height;
    }

    public void constrainPercentWidth(int viewId, float percent) {
        ConstraintLayout.LayoutParams p = get(viewId).params;
        p.matchConstraintPercentWidth = percent;
        p.matchConstraintDefaultWidth = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT;
    }

    public void constrainPercentHeight(int viewId, float percent) {
        ConstraintLayout.LayoutParams p = get(viewId).params;
        p.matchConstraintPercentHeight = percent;
        p.matchConstraintDefaultHeight = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT;
    }

    public void constrainDefaultWidth(int viewId, int width) {
        get(viewId).params.matchConstraintDefaultWidth = width;
    }

    public void constrainDefaultHeight(int viewId, int height) {
        get(viewId).params.matchConstraintDefaultHeight = height;
    }

    public void setHorizontalChainStyle(int viewId, int chainStyle) {
        get(viewId).params.horizontalChainStyle = chainStyle;
    }

    public void setVerticalChainStyle(int viewId, int chainStyle) {
        get(viewId).params.verticalChainStyle = chainStyle;
    }

    public void setHorizontalWeight(int viewId, float weight) {
        get(viewId).params.horizontalWeight = weight;
    }

    public void setVerticalWeight(int viewId, float weight) {
        get(viewId).params.verticalWeight = weight;
    }

    public void setVisibility(int viewId, int visibility) {
        get(viewId).visibility = visibility;
    }

    public int getVisibility(int viewId) {
        return get(viewId).visibility;
    }

    public void setAlpha(int viewId, float alpha) {
        get(viewId).alpha = alpha;
    }

    public void setGuidelineBegin(int guidelineID, int margin) {
        ConstraintLayout.LayoutParams p = get(guidelineID).params;
        p.guideBegin = margin;
        p.guideEnd = UNSET;
        p.guidePercent = UNSET;
    }

    public void setGuidelineEnd(int guidelineID, int margin) {
        ConstraintLayout.LayoutParams p = get(guidelineID).params;
        p.guideEnd = margin;
        p.guideBegin = UNSET;
        p.guidePercent = UNSET;
    }

    public void setGuidelinePercent(int guidelineID, float ratio) {
        ConstraintLayout.LayoutParams p = get(guidelineID).params;
        p.guidePercent = ratio;
        p.guideEnd = UNSET;
        p.guideBegin = UNSET;
    }
}
