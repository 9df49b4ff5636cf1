// Stand-in for androidx.constraintlayout.widget.ConstraintLayout: places each child by its
// constraints (sides to the parent or to a sibling, margins and gone margins, bias, 0dp match
// constraint with default/wrap/percent, dimension ratio, chains spread/spread_inside/packed with
// weights, baseline, guidelines, barriers, groups) and sizes itself to them when wrap_content.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConstraintLayout extends ViewGroup {
    private static final int SIDE_LEFT = 1;
    private static final int SIDE_RIGHT = 2;

    private final SparseArray<View> mChildrenById = new SparseArray<>();
    private int mMinWidth, mMinHeight;
    private int mMaxWidth = Integer.MAX_VALUE, mMaxHeight = Integer.MAX_VALUE;
    /**
     * This is read from layout_optimizationLevel, but nothing in this stub's direct resolution
     * uses it; ConstraintLayout hands the level to its solver.
     */
    private int mOptimizationLevel = 257;

    // per-pass solving state, indexed by child index
    private int[] mX, mY, mW, mH, mWrapW, mWrapH;
    private byte[] mStateX, mStateY;
    private int mLayoutW, mLayoutH;
    private Map<View, Integer> mIndexOf = new HashMap<>();
    private final Map<View, List<View>> mChainX = new HashMap<>();
    private final Map<View, List<View>> mChainY = new HashMap<>();

    public ConstraintLayout(Context context) {
        this(context, null);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    new int[]{android.R.attr.maxWidth, android.R.attr.maxHeight, android.R.attr.minWidth, android.R.attr.minHeight});
            mMaxWidth = a.getDimensionPixelSize(0, Integer.MAX_VALUE);
            mMaxHeight = a.getDimensionPixelSize(1, Integer.MAX_VALUE);
            mMinWidth = a.getDimensionPixelSize(2, 0);
            mMinHeight = a.getDimensionPixelSize(3, 0);
            a.recycle();
            ConstraintAttrs c = ConstraintAttrs.obtain(context, attrs, "layout_optimizationLevel");
            if (c != null) {
                mOptimizationLevel = c.getInt("layout_optimizationLevel", mOptimizationLevel);
                c.recycle();
            }
        }
    }

    public View getViewById(int id) {
        View v = mChildrenById.get(id);
        if (v == null || v.getParent() != this) {
            v = findViewById(id);
            if (v != null && v.getParent() == this) mChildrenById.put(id, v);
            else v = null;
        }
        return v;
    }

    @Override
    public void onViewAdded(View view) {
        super.onViewAdded(view);
        if (view.getId() != View.NO_ID) mChildrenById.put(view.getId(), view);
    }

    @Override
    public void onViewRemoved(View view) {
        super.onViewRemoved(view);
        mChildrenById.remove(view.getId());
    }

    // ---------------------------------------------------------------- layout params plumbing
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) return new LayoutParams((LayoutParams) p);
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    // ---------------------------------------------------------------- measuring
    private boolean isHelper(View v) {
        return v instanceof Guideline || v instanceof ConstraintHelper;
    }

    private static boolean isGone(View v) {
        return v.getVisibility() == GONE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof ConstraintHelper) ((ConstraintHelper) child).updatePreLayout(this);
        }
        mX = new int[count];
        mY = new int[count];
        mW = new int[count];
        mH = new int[count];
        mWrapW = new int[count];
        mWrapH = new int[count];
        mStateX = new byte[count];
        mStateY = new byte[count];
        mIndexOf = new HashMap<>();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            mIndexOf.put(child, i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // These LayoutParams do not override resolveLayoutDirection, so only margins get
            // resolved. Start and end constraints and gone margins stay on the left and right
            // sides even in right-to-left layouts, whereas ConstraintLayout mirrors them.
            lp.resolveLayoutDirection(getLayoutDirection());
        }
        findChains();

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        int padH = getPaddingLeft() + getPaddingRight();
        int padV = getPaddingTop() + getPaddingBottom();

        // 1. wrap widths
        int availW = wMode == MeasureSpec.UNSPECIFIED ? -1 : Math.max(0, wSize - padH);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (isGone(child) || isHelper(child)) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int m = lp.leftMargin + lp.rightMargin;
            int spec;
            if (lp.width > 0) {
                spec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            } else if (lp.width == LayoutParams.MATCH_PARENT && availW >= 0) {
                spec = MeasureSpec.makeMeasureSpec(Math.max(0, availW - m), MeasureSpec.EXACTLY);
            } else if (availW >= 0) {
                spec = MeasureSpec.makeMeasureSpec(Math.max(0, availW - m), MeasureSpec.AT_MOST);
            } else {
                spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            int hSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(spec, hSpec);
            mWrapW[i] = child.getMeasuredWidth();
        }

        // 2. own width
        int width;
        if (wMode == MeasureSpec.EXACTLY) {
            width = wSize;
        } else {
            int content = 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (isGone(child) || isHelper(child)) continue;
                content = Math.max(content, extent(child, true, true, new ArrayList<View>())
                        + mWrapWOrFixed(child, i, true) + extent(child, true, false, new ArrayList<View>()));
            }
            width = Math.max(content + padH, Math.max(mMinWidth, getSuggestedMinimumWidth()));
            width = Math.min(width, mMaxWidth);
            if (wMode == MeasureSpec.AT_MOST) width = Math.min(width, wSize);
        }
        mLayoutW = width;
        for (int i = 0; i < count; i++) solveX(getChildAt(i));

        // 3. wrap heights at the solved widths
        int availH = hMode == MeasureSpec.UNSPECIFIED ? -1 : Math.max(0, hSize - padV);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (isGone(child) || isHelper(child)) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int m = lp.topMargin + lp.bottomMargin;
            int hSpec;
            if (lp.height > 0) {
                hSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            } else if (lp.height == LayoutParams.MATCH_PARENT && availH >= 0) {
                hSpec = MeasureSpec.makeMeasureSpec(Math.max(0, availH - m), MeasureSpec.EXACTLY);
            } else if (availH >= 0) {
                hSpec = MeasureSpec.makeMeasureSpec(Math.max(0, availH - m), MeasureSpec.AT_MOST);
            } else {
                hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            child.measure(MeasureSpec.makeMeasureSpec(mW[i], MeasureSpec.EXACTLY), hSpec);
            mWrapH[i] = child.getMeasuredHeight();
        }

        // 4. own height
        int height;
        if (hMode == MeasureSpec.EXACTLY) {
            height = hSize;
        } else {
            int content = 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (isGone(child) || isHelper(child)) continue;
                content = Math.max(content, extent(child, false, true, new ArrayList<View>())
                        + mWrapWOrFixed(child, i, false) + extent(child, false, false, new ArrayList<View>()));
            }
            height = Math.max(content + padV, Math.max(mMinHeight, getSuggestedMinimumHeight()));
            height = Math.min(height, mMaxHeight);
            if (hMode == MeasureSpec.AT_MOST) height = Math.min(height, hSize);
        }
        mLayoutH = height;
        for (int i = 0; i < count; i++) solveY(getChildAt(i));

        // 5. final measure of every child at its solved size
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (isGone(child)) continue;
            if (isHelper(child)) {
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                continue;
            }
            if (child.getMeasuredWidth() != mW[i] || child.getMeasuredHeight() != mH[i] || child.isLayoutRequested()) {
                child.measure(MeasureSpec.makeMeasureSpec(mW[i], MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mH[i], MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(width, height);
    }

    private int mWrapWOrFixed(View child, int i, boolean horizontal) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (horizontal) return mW.length > i && mStateX[i] == 2 ? mW[i] : mWrapW[i];
        return mWrapH[i];
    }

    /** Space a child needs between itself and the parent edge on one side, following its anchors. */
    private int extent(View child, boolean horizontal, boolean startSide, List<View> visiting) {
        if (visiting.contains(child) || visiting.size() > 64) return 0;
        visiting.add(child);
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int[] anchor = horizontal ? (startSide ? leftAnchor(lp) : rightAnchor(lp))
                : (startSide ? topAnchor(lp) : bottomAnchor(lp));
        int margin = marginFor(child, lp, horizontal, startSide, anchor);
        if (anchor == null) return 0;
        if (anchor[0] == LayoutParams.PARENT_ID) return margin;
        View target = getViewById(anchor[0]);
        if (target == null) return margin;
        Integer ti = mIndexOf.get(target);
        if (ti == null || isHelper(target)) return margin;
        int targetSize = isGone(target) ? 0 : mWrapWOrFixed(target, ti, horizontal);
        boolean sameSide = startSide ? anchor[1] == SIDE_LEFT : anchor[1] == SIDE_RIGHT;
        int base = extent(target, horizontal, startSide, visiting);
        return base + margin + (sameSide ? 0 : targetSize);
    }

    // ---------------------------------------------------------------- anchors
    /** {targetId, side} of the left (start) side, or null. */
    private static int[] leftAnchor(LayoutParams lp) {
        if (lp.leftToLeft != LayoutParams.UNSET) return new int[]{lp.leftToLeft, SIDE_LEFT};
        if (lp.leftToRight != LayoutParams.UNSET) return new int[]{lp.leftToRight, SIDE_RIGHT};
        if (lp.startToStart != LayoutParams.UNSET) return new int[]{lp.startToStart, SIDE_LEFT};
        if (lp.startToEnd != LayoutParams.UNSET) return new int[]{lp.startToEnd, SIDE_RIGHT};
        return null;
    }

    private static int[] rightAnchor(LayoutParams lp) {
        if (lp.rightToRight != LayoutParams.UNSET) return new int[]{lp.rightToRight, SIDE_RIGHT};
        if (lp.rightToLeft != LayoutParams.UNSET) return new int[]{lp.rightToLeft, SIDE_LEFT};
        if (lp.endToEnd != LayoutParams.UNSET) return new int[]{lp.endToEnd, SIDE_RIGHT};
        if (lp.endToStart != LayoutParams.UNSET) return new int[]{lp.endToStart, SIDE_LEFT};
        return null;
    }

    private static int[] topAnchor(LayoutParams lp) {
        if (lp.topToTop != LayoutParams.UNSET) return new int[]{lp.topToTop, SIDE_LEFT};
        if (lp.topToBottom != LayoutParams.UNSET) return new int[]{lp.topToBottom, SIDE_RIGHT};
        return null;
    }

    private static int[] bottomAnchor(LayoutParams lp) {
        if (lp.bottomToBottom != LayoutParams.UNSET) return new int[]{lp.bottomToBottom, SIDE_RIGHT};
        if (lp.bottomToTop != LayoutParams.UNSET) return new int[]{lp.bottomToTop, SIDE_LEFT};
        return null;
    }

    private int marginFor(View child, LayoutParams lp, boolean horizontal, boolean startSide, int[] anchor) {
        int margin = horizontal ? (startSide ? lp.leftMargin : lp.rightMargin) : (startSide ? lp.topMargin : lp.bottomMargin);
        if (anchor != null && anchor[0] != LayoutParams.PARENT_ID) {
            View target = getViewById(anchor[0]);
            if (target != null && isGone(target) && !isHelper(target)) {
                int gone = horizontal ? (startSide ? pick(lp.goneLeftMargin, lp.goneStartMargin) : pick(lp.goneRightMargin, lp.goneEndMargin))
                        : (startSide ? lp.goneTopMargin : lp.goneBottomMargin);
                if (gone != LayoutParams.GONE_UNSET) margin = gone;
            }
        }
        return margin;
    }

    private static int pick(int a, int b) {
        return a != LayoutParams.GONE_UNSET ? a : b;
    }

    /** Position of a side of the anchor target along one axis (solving the target first). */
    private int anchorPos(int[] anchor, boolean horizontal) {
        if (anchor[0] == LayoutParams.PARENT_ID || (anchor[0] == getId() && getId() != View.NO_ID)) {
            if (horizontal) return anchor[1] == SIDE_LEFT ? getPaddingLeft() : mLayoutW - getPaddingRight();
            return anchor[1] == SIDE_LEFT ? getPaddingTop() : mLayoutH - getPaddingBottom();
        }
        View target = getViewById(anchor[0]);
        if (target == null) {
            if (horizontal) return anchor[1] == SIDE_LEFT ? getPaddingLeft() : mLayoutW - getPaddingRight();
            return anchor[1] == SIDE_LEFT ? getPaddingTop() : mLayoutH - getPaddingBottom();
        }
        int ti = mIndexOf.get(target);
        if (horizontal) {
            solveX(target);
            return anchor[1] == SIDE_LEFT ? mX[ti] : mX[ti] + mW[ti];
        }
        solveY(target);
        return anchor[1] == SIDE_LEFT ? mY[ti] : mY[ti] + mH[ti];
    }

    // ---------------------------------------------------------------- chains
    private void findChains() {
        mChainX.clear();
        mChainY.clear();
        int count = getChildCount();
        for (int pass = 0; pass < 2; pass++) {
            boolean horizontal = pass == 0;
            Map<View, View> next = new HashMap<>();
            Map<View, View> prev = new HashMap<>();
            for (int i = 0; i < count; i++) {
                View a = getChildAt(i);
                LayoutParams la = (LayoutParams) a.getLayoutParams();
                int[] out = horizontal ? rightAnchor(la) : bottomAnchor(la);
                if (out == null || out[0] == LayoutParams.PARENT_ID || out[1] != SIDE_LEFT) continue;
                View b = getViewById(out[0]);
                if (b == null || b == a) continue;
                int[] back = horizontal ? leftAnchor((LayoutParams) b.getLayoutParams()) : topAnchor((LayoutParams) b.getLayoutParams());
                if (back == null || back[1] != SIDE_RIGHT || back[0] != a.getId()) continue;
                next.put(a, b);
                prev.put(b, a);
            }
            for (View head : next.keySet()) {
                if (prev.containsKey(head)) continue;
                List<View> chain = new ArrayList<>();
                View v = head;
                while (v != null && !chain.contains(v)) {
                    chain.add(v);
                    v = next.get(v);
                }
                for (View member : chain) (horizontal ? mChainX : mChainY).put(member, chain);
            }
        }
    }

    private void solveChain(List<View> chain, boolean horizontal) {
        byte[] state = horizontal ? mStateX : mStateY;
        for (View v : chain) state[mIndexOf.get(v)] = 1;
        View head = chain.get(0);
        View tail = chain.get(chain.size() - 1);
        LayoutParams hl = (LayoutParams) head.getLayoutParams();
        LayoutParams tl = (LayoutParams) tail.getLayoutParams();
        int[] startAnchor = horizontal ? leftAnchor(hl) : topAnchor(hl);
        int[] endAnchor = horizontal ? rightAnchor(tl) : bottomAnchor(tl);
        int start = startAnchor != null ? anchorPos(startAnchor, horizontal) + (isGone(head) ? 0 : marginFor(head, hl, horizontal, true, startAnchor))
                : (horizontal ? getPaddingLeft() : getPaddingTop());
        int end = endAnchor != null ? anchorPos(endAnchor, horizontal) - (isGone(tail) ? 0 : marginFor(tail, tl, horizontal, false, endAnchor))
                : (horizontal ? mLayoutW - getPaddingRight() : mLayoutH - getPaddingBottom());
        int style = horizontal ? hl.horizontalChainStyle : hl.verticalChainStyle;
        float bias = horizontal ? hl.horizontalBias : hl.verticalBias;
        int n = chain.size();
        int[] sizes = new int[n];
        int[] gapsBefore = new int[n];
        boolean[] flexible = new boolean[n];
        float totalWeight = 0;
        int used = 0;
        int visible = 0;
        for (int k = 0; k < n; k++) {
            View v = chain.get(k);
            int i = mIndexOf.get(v);
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            if (isGone(v)) continue;
            visible++;
            if (k > 0) {
                View p = chain.get(k - 1);
                LayoutParams pl = (LayoutParams) p.getLayoutParams();
                int gap = (horizontal ? lp.leftMargin : lp.topMargin) + (isGone(p) ? 0 : (horizontal ? pl.rightMargin : pl.bottomMargin));
                gapsBefore[k] = gap;
                used += gap;
            }
            int dim = horizontal ? lp.width : lp.height;
            if (dim == LayoutParams.MATCH_CONSTRAINT && (horizontal ? lp.matchConstraintDefaultWidth : lp.matchConstraintDefaultHeight) == LayoutParams.MATCH_CONSTRAINT_SPREAD
                    && (horizontal ? lp.dimensionRatioSide(true) : lp.dimensionRatioSide(false)) == 0) {
                flexible[k] = true;
                float w = horizontal ? lp.horizontalWeight : lp.verticalWeight;
                totalWeight += w > 0 ? w : 1;
            } else {
                sizes[k] = baseSize(v, i, lp, horizontal, -1);
                used += sizes[k];
            }
        }
        int remaining = (end - start) - used;
        if (totalWeight > 0) {
            int left = Math.max(0, remaining);
            for (int k = 0; k < n; k++) {
                if (!flexible[k]) continue;
                LayoutParams lp = (LayoutParams) chain.get(k).getLayoutParams();
                float w = horizontal ? lp.horizontalWeight : lp.verticalWeight;
                sizes[k] = (int) (left * (w > 0 ? w : 1) / totalWeight);
            }
            remaining = 0;
        }
        int pos;
        int gap = 0;
        int edgeGap = 0;
        if (style == LayoutParams.CHAIN_PACKED || visible <= 1 && style == LayoutParams.CHAIN_SPREAD_INSIDE) {
            pos = start + (int) (Math.max(0, remaining) * bias + (remaining < 0 ? remaining * bias : 0));
        } else if (style == LayoutParams.CHAIN_SPREAD_INSIDE) {
            pos = start;
            gap = remaining / Math.max(1, visible - 1);
        } else {
            edgeGap = remaining / (visible + 1);
            gap = edgeGap;
            pos = start + edgeGap;
        }
        int seen = 0;
        for (int k = 0; k < n; k++) {
            View v = chain.get(k);
            int i = mIndexOf.get(v);
            if (isGone(v)) {
                if (horizontal) {
                    mX[i] = pos;
                    mW[i] = 0;
                } else {
                    mY[i] = pos;
                    mH[i] = 0;
                }
                state[i] = 2;
                continue;
            }
            if (seen > 0) pos += gapsBefore[k] + gap;
            seen++;
            if (horizontal) {
                mX[i] = pos;
                mW[i] = Math.max(0, sizes[k]);
            } else {
                mY[i] = pos;
                mH[i] = Math.max(0, sizes[k]);
            }
            pos += sizes[k];
            state[i] = 2;
        }
    }

    // ---------------------------------------------------------------- size of one child on one axis
    private float ratioValue(LayoutParams lp) {
        return lp.dimensionRatioValue;
    }

    /** Size from the child's own dimension; {@code space} is the room between its anchors, or -1. */
    private int baseSize(View child, int i, LayoutParams lp, boolean horizontal, int space) {
        int dim = horizontal ? lp.width : lp.height;
        int wrap = horizontal ? mWrapW[i] : mWrapH[i];
        int content = horizontal ? mLayoutW - getPaddingLeft() - getPaddingRight() : mLayoutH - getPaddingTop() - getPaddingBottom();
        int margins = horizontal ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin;
        int size;
        if (dim > 0) {
            size = dim;
        } else if (dim == LayoutParams.MATCH_PARENT) {
            size = Math.max(0, content - margins);
        } else if (dim == LayoutParams.WRAP_CONTENT) {
            size = wrap;
            boolean constrained = horizontal ? lp.constrainedWidth : lp.constrainedHeight;
            if (constrained && space >= 0) size = Math.min(size, space);
        } else {
            int mode = horizontal ? lp.matchConstraintDefaultWidth : lp.matchConstraintDefaultHeight;
            if (mode == LayoutParams.MATCH_CONSTRAINT_PERCENT) {
                float pct = horizontal ? lp.matchConstraintPercentWidth : lp.matchConstraintPercentHeight;
                size = (int) (content * pct);
            } else if (space < 0) {
                size = wrap;
            } else if (mode == LayoutParams.MATCH_CONSTRAINT_WRAP) {
                size = Math.min(wrap, space);
            } else {
                size = space;
            }
            int min = horizontal ? lp.matchConstraintMinWidth : lp.matchConstraintMinHeight;
            int max = horizontal ? lp.matchConstraintMaxWidth : lp.matchConstraintMaxHeight;
            if (min > 0) size = Math.max(size, min);
            if (max > 0) size = Math.min(size, max);
        }
        return Math.max(0, size);
    }

    private void solveX(View child) {
        solveAxis(child, true);
    }

    private void solveY(View child) {
        solveAxis(child, false);
    }

    private void solveAxis(View child, boolean horizontal) {
        Integer boxed = mIndexOf.get(child);
        if (boxed == null) return;
        int i = boxed;
        byte[] state = horizontal ? mStateX : mStateY;
        if (state[i] != 0) return;
        List<View> chain = (horizontal ? mChainX : mChainY).get(child);
        if (chain != null) {
            solveChain(chain, horizontal);
            return;
        }
        state[i] = 1;
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int pos;
        int size;
        if (child instanceof Guideline) {
            boolean vertical = lp.orientation == LayoutParams.VERTICAL;
            int total = horizontal ? mLayoutW : mLayoutH;
            if (vertical == horizontal) {
                if (lp.guideBegin >= 0) pos = lp.guideBegin;
                else if (lp.guideEnd >= 0) pos = total - lp.guideEnd;
                else if (lp.guidePercent >= 0) pos = (int) (total * lp.guidePercent + 0.5f);
                else pos = 0;
            } else {
                pos = 0;
            }
            size = 0;
        } else if (child instanceof Barrier) {
            Barrier b = (Barrier) child;
            boolean lineOnThisAxis = b.isHorizontalLine() != horizontal;
            pos = 0;
            if (lineOnThisAxis) {
                boolean min = b.getType() == Barrier.LEFT || b.getType() == Barrier.TOP || b.getType() == Barrier.START;
                boolean any = false;
                for (View v : b.referencedViews()) {
                    if (isGone(v) && !b.getAllowsGoneWidgets()) continue;
                    Integer vi = mIndexOf.get(v);
                    if (vi == null) continue;
                    solveAxis(v, horizontal);
                    int p = horizontal ? mX[vi] : mY[vi];
                    int s = horizontal ? mW[vi] : mH[vi];
                    int edge = min ? p : p + s;
                    if (!any) pos = edge;
                    else pos = min ? Math.min(pos, edge) : Math.max(pos, edge);
                    any = true;
                }
                pos += min ? -b.getMargin() : b.getMargin();
            }
            size = 0;
        } else if (child instanceof ConstraintHelper) {
            pos = 0;
            size = 0;
        } else {
            int[] a1 = horizontal ? leftAnchor(lp) : topAnchor(lp);
            int[] a2 = horizontal ? rightAnchor(lp) : bottomAnchor(lp);
            boolean gone = isGone(child);
            int p1 = a1 != null ? anchorPos(a1, horizontal) + (gone ? 0 : marginFor(child, lp, horizontal, true, a1)) : 0;
            int p2 = a2 != null ? anchorPos(a2, horizontal) - (gone ? 0 : marginFor(child, lp, horizontal, false, a2)) : 0;
            int space = a1 != null && a2 != null ? Math.max(0, p2 - p1) : -1;
            if (gone) {
                size = 0;
            } else {
                size = baseSize(child, i, lp, horizontal, space);
                // dimension ratio: this axis follows the other one
                int ratioSide = lp.dimensionRatioSide(horizontal);
                if (ratioSide != 0 && ratioValue(lp) > 0) {
                    solveAxis(child, !horizontal);
                    int other = horizontal ? mH[i] : mW[i];
                    float r = ratioValue(lp);
                    size = horizontal ? (int) (other * r) : (int) (other / r);
                    if (space >= 0 && ratioSide == 2) size = Math.min(size, space);
                }
            }
            float bias = horizontal ? lp.horizontalBias : lp.verticalBias;
            if (a1 != null && a2 != null) {
                pos = p1 + (int) ((p2 - p1 - size) * bias);
            } else if (a1 != null) {
                pos = p1;
            } else if (a2 != null) {
                pos = p2 - size;
            } else if (!horizontal && lp.baselineToBaseline != LayoutParams.UNSET && getViewById(lp.baselineToBaseline) != null) {
                View target = getViewById(lp.baselineToBaseline);
                int ti = mIndexOf.get(target);
                solveY(target);
                int tb = target.getBaseline();
                int cb = child.getBaseline();
                pos = mY[ti] + (tb >= 0 ? tb : 0) - (cb >= 0 ? cb : 0);
            } else {
                pos = horizontal ? getPaddingLeft() + lp.leftMargin : getPaddingTop() + lp.topMargin;
            }
        }
        if (horizontal) {
            mX[i] = pos;
            mW[i] = size;
        } else {
            mY[i] = pos;
            mH[i] = size;
        }
        state[i] = 2;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        if (mX == null || mX.length != count) return;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (isGone(child)) continue;
            child.layout(mX[i], mY[i], mX[i] + child.getMeasuredWidth(), mY[i] + child.getMeasuredHeight());
        }
    }

    // ================================================================ LayoutParams
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public static final int MATCH_CONSTRAINT = 0;
        public static final int PARENT_ID = 0;
        public static final int UNSET = -1;
        public static final int GONE_UNSET = Integer.MIN_VALUE;
        public static final int HORIZONTAL = 0;
        public static final int VERTICAL = 1;
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
        public static final int TOP = 3;
        public static final int BOTTOM = 4;
        public static final int BASELINE = 5;
        public static final int START = 6;
        public static final int END = 7;
        public static final int MATCH_CONSTRAINT_WRAP = 1;
        public static final int MATCH_CONSTRAINT_SPREAD = 0;
        public static final int MATCH_CONSTRAINT_PERCENT = 2;
        public static final int CHAIN_SPREAD = 0;
        public static final int CHAIN_SPREAD_INSIDE = 1;
        public static final int CHAIN_PACKED = 2;

        public int guideBegin = UNSET;
        public int guideEnd = UNSET;
        public float guidePercent = UNSET;
        public int leftToLeft = UNSET;
        public int leftToRight = UNSET;
        public int rightToLeft = UNSET;
        public int rightToRight = UNSET;
        public int topToTop = UNSET;
        public int topToBottom = UNSET;
        public int bottomToTop = UNSET;
        public int bottomToBottom = UNSET;
        public int baselineToBaseline = UNSET;
        public int circleConstraint = UNSET;
        public int circleRadius = 0;
        public float circleAngle = 0;
        public int startToEnd = UNSET;
        public int startToStart = UNSET;
        public int endToStart = UNSET;
        public int endToEnd = UNSET;
        public int goneLeftMargin = GONE_UNSET;
        public int goneTopMargin = GONE_UNSET;
        public int goneRightMargin = GONE_UNSET;
        public int goneBottomMargin = GONE_UNSET;
        public int goneStartMargin = GONE_UNSET;
        public int goneEndMargin = GONE_UNSET;
        public float horizontalBias = 0.5f;
        public float verticalBias = 0.5f;
        public String dimensionRatio = null;
        public float horizontalWeight = UNSET;
        public float verticalWeight = UNSET;
        public int horizontalChainStyle = CHAIN_SPREAD;
        public int verticalChainStyle = CHAIN_SPREAD;
        public int matchConstraintDefaultWidth = MATCH_CONSTRAINT_SPREAD;
        public int matchConstraintDefaultHeight = MATCH_CONSTRAINT_SPREAD;
        public int matchConstraintMinWidth = 0;
        public int matchConstraintMinHeight = 0;
        public int matchConstraintMaxWidth = 0;
        public int matchConstraintMaxHeight = 0;
        public float matchConstraintPercentWidth = 1;
        public float matchConstraintPercentHeight = 1;
        public int editorAbsoluteX = UNSET;
        public int editorAbsoluteY = UNSET;
        public int orientation = UNSET;
        public boolean constrainedWidth = false;
        public boolean constrainedHeight = false;
        public String constraintTag = null;

        float dimensionRatioValue = 0;
        private String parsedRatio = null;
        int dimensionRatioSideFlag = UNSET; // HORIZONTAL: width follows; VERTICAL: height follows

        private static final String[] ATTRS = {
                "layout_constraintLeft_toLeftOf", "layout_constraintLeft_toRightOf",
                "layout_constraintRight_toLeftOf", "layout_constraintRight_toRightOf",
                "layout_constraintTop_toTopOf", "layout_constraintTop_toBottomOf",
                "layout_constraintBottom_toTopOf", "layout_constraintBottom_toBottomOf",
                "layout_constraintBaseline_toBaselineOf",
                "layout_constraintStart_toEndOf", "layout_constraintStart_toStartOf",
                "layout_constraintEnd_toStartOf", "layout_constraintEnd_toEndOf",
                "layout_goneMarginLeft", "layout_goneMarginTop", "layout_goneMarginRight", "layout_goneMarginBottom",
                "layout_goneMarginStart", "layout_goneMarginEnd",
                "layout_constraintHorizontal_bias", "layout_constraintVertical_bias",
                "layout_constraintDimensionRatio",
                "layout_constraintHorizontal_weight", "layout_constraintVertical_weight",
                "layout_constraintHorizontal_chainStyle", "layout_constraintVertical_chainStyle",
                "layout_constraintWidth_default", "layout_constraintHeight_default",
                "layout_constraintWidth_min", "layout_constraintWidth_max",
                "layout_constraintHeight_min", "layout_constraintHeight_max",
                "layout_constraintWidth_percent", "layout_constraintHeight_percent",
                "layout_constrainedWidth", "layout_constrainedHeight",
                "layout_constraintGuide_begin", "layout_constraintGuide_end", "layout_constraintGuide_percent",
                "layout_constraintCircle", "layout_constraintCircleRadius", "layout_constraintCircleAngle",
                "layout_editor_absoluteX", "layout_editor_absoluteY", "layout_constraintTag",
        };

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            if (attrs == null) return;
            TypedArray o = c.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation});
            orientation = o.getInt(0, UNSET);
            o.recycle();
            ConstraintAttrs a = ConstraintAttrs.obtain(c, attrs, ATTRS);
            if (a == null) return;
            leftToLeft = a.getAnchor("layout_constraintLeft_toLeftOf", UNSET);
            leftToRight = a.getAnchor("layout_constraintLeft_toRightOf", UNSET);
            rightToLeft = a.getAnchor("layout_constraintRight_toLeftOf", UNSET);
            rightToRight = a.getAnchor("layout_constraintRight_toRightOf", UNSET);
            topToTop = a.getAnchor("layout_constraintTop_toTopOf", UNSET);
            topToBottom = a.getAnchor("layout_constraintTop_toBottomOf", UNSET);
            bottomToTop = a.getAnchor("layout_constraintBottom_toTopOf", UNSET);
            bottomToBottom = a.getAnchor("layout_constraintBottom_toBottomOf", UNSET);
            baselineToBaseline = a.getAnchor("layout_constraintBaseline_toBaselineOf", UNSET);
            startToEnd = a.getAnchor("layout_constraintStart_toEndOf", UNSET);
            startToStart = a.getAnchor("layout_constraintStart_toStartOf", UNSET);
            endToStart = a.getAnchor("layout_constraintEnd_toStartOf", UNSET);
            endToEnd = a.getAnchor("layout_constraintEnd_toEndOf", UNSET);
            goneLeftMargin = a.getDimension("layout_goneMarginLeft", GONE_UNSET);
            goneTopMargin = a.getDimension("layout_goneMarginTop", GONE_UNSET);
            goneRightMargin = a.getDimension("layout_goneMarginRight", GONE_UNSET);
            goneBottomMargin = a.getDimension("layout_goneMarginBottom", GONE_UNSET);
            goneStartMargin = a.getDimension("layout_goneMarginStart", GONE_UNSET);
            goneEndMargin = a.getDimension("layout_goneMarginEnd", GONE_UNSET);
            horizontalBias = a.getFloat("layout_constraintHorizontal_bias", 0.5f);
            verticalBias = a.getFloat("layout_constraintVertical_bias", 0.5f);
            dimensionRatio = a.getString("layout_constraintDimensionRatio");
            horizontalWeight = a.getFloat("layout_constraintHorizontal_weight", UNSET);
            verticalWeight = a.getFloat("layout_constraintVertical_weight", UNSET);
            horizontalChainStyle = a.getInt("layout_constraintHorizontal_chainStyle", CHAIN_SPREAD);
            verticalChainStyle = a.getInt("layout_constraintVertical_chainStyle", CHAIN_SPREAD);
            matchConstraintDefaultWidth = a.getInt("layout_constraintWidth_default", MATCH_CONSTRAINT_SPREAD);
            matchConstraintDefaultHeight = a.getInt("layout_constraintHeight_default", MATCH_CONSTRAINT_SPREAD);
            // A negative value, such as the library's wrap enum, is clamped to 0 here and so
            // ignored; ConstraintLayout treats wrap as a limit at the wrapped size.
            matchConstraintMinWidth = Math.max(0, a.getDimension("layout_constraintWidth_min", 0));
            matchConstraintMaxWidth = Math.max(0, a.getDimension("layout_constraintWidth_max", 0));
            matchConstraintMinHeight = Math.max(0, a.getDimension("layout_constraintHeight_min", 0));
            matchConstraintMaxHeight = Math.max(0, a.getDimension("layout_constraintHeight_max", 0));
            if (a.has("layout_constraintWidth_percent")) {
                matchConstraintPercentWidth = a.getFloat("layout_constraintWidth_percent", 1);
                matchConstraintDefaultWidth = MATCH_CONSTRAINT_PERCENT;
            }
            if (a.has("layout_constraintHeight_percent")) {
                matchConstraintPercentHeight = a.getFloat("layout_constraintHeight_percent", 1);
                matchConstraintDefaultHeight = MATCH_CONSTRAINT_PERCENT;
            }
            constrainedWidth = a.getBoolean("layout_constrainedWidth", false);
            constrainedHeight = a.getBoolean("layout_constrainedHeight", false);
            guideBegin = a.getDimension("layout_constraintGuide_begin", UNSET);
            guideEnd = a.getDimension("layout_constraintGuide_end", UNSET);
            guidePercent = a.getFloat("layout_constraintGuide_percent", UNSET);
            // Circle constraints are parsed, but solveAxis never reads them, so circular
            // positioning has no effect in this stub, unlike ConstraintLayout.
            circleConstraint = a.getAnchor("layout_constraintCircle", UNSET);
            circleRadius = a.getDimension("layout_constraintCircleRadius", 0);
            circleAngle = a.getFloat("layout_constraintCircleAngle", 0);
            editorAbsoluteX = a.getDimension("layout_editor_absoluteX", UNSET);
            editorAbsoluteY = a.getDimension("layout_editor_absoluteY", UNSET);
            constraintTag = a.getString("layout_constraintTag");
            a.recycle();
            validate();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super((ViewGroup.MarginLayoutParams) source);
            copyFrom(source);
        }

        void copyFrom(LayoutParams s) {
            guideBegin = s.guideBegin;
            guideEnd = s.guideEnd;
            guidePercent = s.guidePercent;
            leftToLeft = s.leftToLeft;
            leftToRight = s.leftToRight;
            rightToLeft = s.rightToLeft;
            rightToRight = s.rightToRight;
            topToTop = s.topToTop;
            topToBottom = s.topToBottom;
            bottomToTop = s.bottomToTop;
            bottomToBottom = s.bottomToBottom;
            baselineToBaseline = s.baselineToBaseline;
            circleConstraint = s.circleConstraint;
            circleRadius = s.circleRadius;
            circleAngle = s.circleAngle;
            startToEnd = s.startToEnd;
            startToStart = s.startToStart;
            endToStart = s.endToStart;
            endToEnd = s.endToEnd;
            goneLeftMargin = s.goneLeftMargin;
            goneTopMargin = s.goneTopMargin;
            goneRightMargin = s.goneRightMargin;
            goneBottomMargin = s.goneBottomMargin;
            goneStartMargin = s.goneStartMargin;
            goneEndMargin = s.goneEndMargin;
            horizontalBias = s.horizontalBias;
            verticalBias = s.verticalBias;
            dimensionRatio = s.dimensionRatio;
            horizontalWeight = s.horizontalWeight;
            verticalWeight = s.verticalWeight;
            horizontalChainStyle = s.horizontalChainStyle;
            verticalChainStyle = s.verticalChainStyle;
            matchConstraintDefaultWidth = s.matchConstraintDefaultWidth;
            matchConstraintDefaultHeight = s.matchConstraintDefaultHeight;
            matchConstraintMinWidth = s.matchConstraintMinWidth;
            matchConstraintMinHeight = s.matchConstraintMinHeight;
            matchConstraintMaxWidth = s.matchConstraintMaxWidth;
            matchConstraintMaxHeight = s.matchConstraintMaxHeight;
            matchConstraintPercentWidth = s.matchConstraintPercentWidth;
            matchConstraintPercentHeight = s.matchConstraintPercentHeight;
            editorAbsoluteX = s.editorAbsoluteX;
            editorAbsoluteY = s.editorAbsoluteY;
            orientation = s.orientation;
            constrainedWidth = s.constrainedWidth;
            constrainedHeight = s.constrainedHeight;
            constraintTag = s.constraintTag;
            validate();
        }

        /** Parses dimensionRatio ("16:9", "1.5", "H,16:9", "W,1:2"). */
        public void validate() {
            parsedRatio = dimensionRatio;
            dimensionRatioValue = 0;
            dimensionRatioSideFlag = UNSET;
            if (dimensionRatio == null || dimensionRatio.isEmpty()) return;
            String r = dimensionRatio.trim();
            int comma = r.indexOf(',');
            if (comma > 0 && comma < r.length() - 1) {
                String side = r.substring(0, comma).trim();
                if (side.equalsIgnoreCase("W")) dimensionRatioSideFlag = HORIZONTAL;
                else if (side.equalsIgnoreCase("H")) dimensionRatioSideFlag = VERTICAL;
                r = r.substring(comma + 1);
            }
            try {
                int colon = r.indexOf(':');
                if (colon >= 0) {
                    float n = Float.parseFloat(r.substring(0, colon).trim());
                    float d = Float.parseFloat(r.substring(colon + 1).trim());
                    if (n > 0 && d > 0) dimensionRatioValue = n / d;
                } else {
                    dimensionRatioValue = Float.parseFloat(r.trim());
                }
            } catch (NumberFormatException ignored) {
                dimensionRatioValue = 0;
            }
        }

        /**
         * Whether the given axis follows the other through the ratio: 0 no, 1 yes, 2 yes and must
         * also fit between its anchors.
         */
        int dimensionRatioSide(boolean horizontal) {
            if (!java.util.Objects.equals(parsedRatio, dimensionRatio)) validate();
            if (dimensionRatioValue <= 0) return 0;
            boolean wMatch = width == MATCH_CONSTRAINT;
            boolean hMatch = height == MATCH_CONSTRAINT;
            if (horizontal) {
                if (!wMatch) return 0;
                if (!hMatch) return 1;
                return dimensionRatioSideFlag == HORIZONTAL ? 2 : 0;
            }
            if (!hMatch) return 0;
            if (!wMatch) return 1;
            // When both sides are 0dp and there is no W or H prefix, height always follows width
            // here; ConstraintLayout instead takes the largest size that fits the constraints on
            // both axes while keeping the ratio.
            return dimensionRatioSideFlag == HORIZONTAL ? 0 : 2;
        }
    }
}
