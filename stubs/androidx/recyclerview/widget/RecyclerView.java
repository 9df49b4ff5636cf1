// Stand-in for androidx.recyclerview.widget.RecyclerView: a scrolling list that asks its Adapter to
// create and bind ViewHolders, lets its LayoutManager place them, recycles the ones that leave the
// screen, applies ItemDecorations, scrolls by touch (drag and fling) or by calls, and reports
// scrolling to its OnScrollListeners. Item changes are applied on the next layout pass.
package androidx.recyclerview.widget;

import android.content.Context;
import android.database.Observable;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs every adapter change, layout and scroll synchronously in a single pass. Unlike androidx, it
 * has no pre-layout, no item animation, no nested scrolling and no edge-effect glow. It also has
 * no view cache between attached scrap and the pool, and scrolls and flings jump to their end at
 * once instead of moving over frames. Adapter notifications rewrite holder positions immediately
 * rather than being queued. The class has no addOnItemTouchListener, setRecycledViewPool or
 * scrollToPosition method.
 */
public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int INVALID_TYPE = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    Adapter mAdapter;
    LayoutManager mLayout;
    final Recycler mRecycler = new Recycler();
    final State mState = new State();
    final ArrayList<ItemDecoration> mItemDecorations = new ArrayList<>();
    private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<>();
    /**
     * Nothing assigns this field, because the stub has no deprecated setOnScrollListener as
     * androidx does, so it stays null and only mScrollListeners are called.
     */
    private OnScrollListener mScrollListener;
    /**
     * Nothing adds to this list, because the stub lacks androidx's addOnItemTouchListener, so item
     * touch listeners never see events here.
     */
    private final ArrayList<OnItemTouchListener> mOnItemTouchListeners = new ArrayList<>();
    private OnItemTouchListener mInterceptingTouchListener;
    private final ArrayList<OnChildAttachStateChangeListener> mChildAttachListeners = new ArrayList<>();
    private final RecyclerViewDataObserver mObserver = new RecyclerViewDataObserver();
    private ItemAnimator mItemAnimator = new DefaultItemAnimator();
    private OnFlingListener mOnFlingListener;
    private boolean mInLayout;
    private boolean mDataSetChanged;
    private int mScrollState = SCROLL_STATE_IDLE;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mInitialX, mInitialY, mLastX, mLastY;
    private boolean mDragging;
    private final Rect mTmpRect = new Rect();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        setWillNotDraw(getOverScrollMode() == View.OVER_SCROLL_NEVER);
        setFocusableInTouchMode(true);
        setClipToPadding(true);
        if (attrs != null) {
            String lm = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "layoutManager");
            if (lm != null) createLayoutManagerFromName(context, lm, attrs);
        }
    }

    private void createLayoutManagerFromName(Context context, String name, AttributeSet attrs) {
        name = name.trim();
        if (name.startsWith(".")) name = context.getPackageName() + name;
        else if (!name.contains(".")) name = RecyclerView.class.getPackage().getName() + "." + name;
        try {
            Class<?> c = Class.forName(name, false, context.getClassLoader());
            try {
                setLayoutManager((LayoutManager) c.getConstructor(Context.class, AttributeSet.class, int.class, int.class)
                        .newInstance(context, attrs, 0, 0));
            } catch (NoSuchMethodException e) {
                setLayoutManager((LayoutManager) c.getConstructor().newInstance());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not create layout manager " + name, e);
        }
    }

    // ---------------------------------------------------------------- adapter / layout manager
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
            mAdapter.onDetachedFromRecyclerView(this);
        }
        removeAndRecycleViews();
        mRecycler.clear();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
            adapter.onAttachedToRecyclerView(this);
        }
        mDataSetChanged = true;
        requestLayout();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layout == mLayout) return;
        removeAndRecycleViews();
        if (mLayout != null) {
            mLayout.onDetachedFromWindow(this, mRecycler);
            mLayout.setRecyclerView(null);
        }
        mRecycler.clear();
        mLayout = layout;
        if (layout != null) {
            if (layout.mRecyclerView != null) {
                throw new IllegalArgumentException("LayoutManager " + layout + " is already attached to a RecyclerView");
            }
            layout.setRecyclerView(this);
            if (isAttachedToWindow()) layout.onAttachedToWindow(this);
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    private void removeAndRecycleViews() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            ViewHolder holder = getChildViewHolderInt(child);
            removeViewInLayout(child);
            dispatchChildDetached(child);
            if (holder != null) mRecycler.recycleViewHolderInternal(holder);
        }
    }

    /**
     * Ignores the flag, unlike androidx, which stores it and uses it when deciding how to process
     * adapter updates.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public ItemAnimator getItemAnimator() {
        return mItemAnimator;
    }

    public void setItemAnimator(ItemAnimator animator) {
        mItemAnimator = animator;
    }

    // ---------------------------------------------------------------- decorations & listeners
    public void addItemDecoration(ItemDecoration decor) {
        addItemDecoration(decor, -1);
    }

    /**
     * Unlike androidx, there is no check that throws when a decoration is added during a scroll or
     * layout.
     */
    public void addItemDecoration(ItemDecoration decor, int index) {
        if (mItemDecorations.isEmpty()) setWillNotDraw(false);
        if (index < 0) mItemDecorations.add(decor);
        else mItemDecorations.add(index, decor);
        markItemDecorInsetsDirty();
        requestLayout();
    }

    private void markItemDecorInsetsDirty() {
        for (int i = 0; i < getChildCount(); i++) {
            ((LayoutParams) getChildAt(i).getLayoutParams()).mInsetsDirty = true;
        }
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        mScrollListeners.remove(listener);
    }

    public void addOnChildAttachStateChangeListener(OnChildAttachStateChangeListener listener) {
        mChildAttachListeners.add(listener);
    }

    public void setOnFlingListener(OnFlingListener listener) {
        mOnFlingListener = listener;
    }

    public OnFlingListener getOnFlingListener() {
        return mOnFlingListener;
    }

    // ---------------------------------------------------------------- positions & holders
    static ViewHolder getChildViewHolderInt(View child) {
        if (child == null) return null;
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).mViewHolder : null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolderInt(child);
        return holder != null ? holder.getAdapterPosition() : NO_POSITION;
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder holder = getChildViewHolderInt(child);
        return holder != null ? holder.getLayoutPosition() : NO_POSITION;
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder h = getChildViewHolderInt(getChildAt(i));
            if (h != null && !h.isRemoved() && h.getAdapterPosition() == position) return h;
        }
        return null;
    }

    Rect getItemDecorInsetsForChild(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (!lp.mInsetsDirty) return lp.mDecorInsets;
        Rect insets = lp.mDecorInsets;
        insets.set(0, 0, 0, 0);
        for (ItemDecoration d : mItemDecorations) {
            mTmpRect.set(0, 0, 0, 0);
            d.getItemOffsets(mTmpRect, child, this, mState);
            insets.left += mTmpRect.left;
            insets.top += mTmpRect.top;
            insets.right += mTmpRect.right;
            insets.bottom += mTmpRect.bottom;
        }
        lp.mInsetsDirty = false;
        return insets;
    }

    public void getDecoratedBoundsWithMargins(View view, Rect outBounds) {
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        Rect insets = lp.mDecorInsets;
        outBounds.set(view.getLeft() - insets.left - lp.leftMargin, view.getTop() - insets.top - lp.topMargin,
                view.getRight() + insets.right + lp.rightMargin, view.getBottom() + insets.bottom + lp.bottomMargin);
    }

    // ---------------------------------------------------------------- measure / layout
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mLayout == null) {
            setMeasuredDimension(LayoutManager.chooseSize(widthSpec, getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth()),
                    LayoutManager.chooseSize(heightSpec, getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()));
            return;
        }
        if (mLayout.isAutoMeasureEnabled()) {
            int wMode = MeasureSpec.getMode(widthSpec);
            int hMode = MeasureSpec.getMode(heightSpec);
            mLayout.onMeasure(mRecycler, mState, widthSpec, heightSpec);
            if ((wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) || mAdapter == null) {
                return;
            }
            mLayout.setMeasureSpecs(widthSpec, heightSpec);
            dispatchLayoutStep();
            mLayout.setMeasuredDimensionFromChildren(widthSpec, heightSpec);
        } else {
            mLayout.onMeasure(mRecycler, mState, widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayout == null) return;
        mLayout.setExactMeasureSpecsFrom(this);
        int firstBefore = firstVisiblePosition();
        dispatchLayoutStep();
        if (firstBefore != firstVisiblePosition()) dispatchOnScrolled(0, 0);
    }

    private int firstVisiblePosition() {
        return getChildCount() == 0 ? NO_POSITION : getChildLayoutPosition(getChildAt(0));
    }

    void dispatchLayoutStep() {
        if (mLayout == null) return;
        if (mAdapter == null) {
            removeAndRecycleViews();
            return;
        }
        mInLayout = true;
        try {
            mState.mItemCount = mAdapter.getItemCount();
            if (mDataSetChanged) {
                for (int i = 0; i < getChildCount(); i++) {
                    ViewHolder h = getChildViewHolderInt(getChildAt(i));
                    if (h != null) h.addFlags(ViewHolder.FLAG_INVALID);
                }
                mRecycler.markAllInvalid();
            }
            markItemDecorInsetsDirty();
            mLayout.onLayoutChildren(mRecycler, mState);
            mRecycler.clearScrap();
            mLayout.onLayoutCompleted(mState);
            mDataSetChanged = false;
        } finally {
            mInLayout = false;
        }
    }

    @Override
    public void requestLayout() {
        if (mInLayout) return;
        super.requestLayout();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams && (mLayout == null || mLayout.checkLayoutParams((LayoutParams) p));
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        if (mLayout == null) throw new IllegalStateException("RecyclerView has no LayoutManager");
        return mLayout.generateDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (mLayout != null) return mLayout.generateLayoutParams(p);
        return new LayoutParams(p);
    }

    // ---------------------------------------------------------------- drawing
    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration d : mItemDecorations) d.onDraw(c, this, mState);
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        for (ItemDecoration d : mItemDecorations) d.onDrawOver(c, this, mState);
    }

    // ---------------------------------------------------------------- attach
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mLayout != null) mLayout.onAttachedToWindow(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mLayout != null) mLayout.onDetachedFromWindow(this, mRecycler);
    }

    public void onChildAttachedToWindow(View child) {
    }

    public void onChildDetachedFromWindow(View child) {
    }

    void dispatchChildAttached(View child) {
        onChildAttachedToWindow(child);
        ViewHolder holder = getChildViewHolderInt(child);
        if (mAdapter != null && holder != null) mAdapter.onViewAttachedToWindow(holder);
        for (OnChildAttachStateChangeListener l : new ArrayList<>(mChildAttachListeners)) {
            l.onChildViewAttachedToWindow(child);
        }
    }

    void dispatchChildDetached(View child) {
        onChildDetachedFromWindow(child);
        ViewHolder holder = getChildViewHolderInt(child);
        if (mAdapter != null && holder != null) mAdapter.onViewDetachedFromWindow(holder);
        for (OnChildAttachStateChangeListener l : new ArrayList<>(mChildAttachListeners)) {
            l.onChildViewDetachedFromWindow(child);
        }
    }

    // hooks used by LayoutManager to manage children
    void addViewInternal(View child, int index) {
        ViewHolder holder = getChildViewHolderInt(child);
        if (holder != null && holder.mScrapped) {
            holder.mScrapped = false;
            mRecycler.mAttachedScrap.remove(holder);
            attachViewToParent(child, index, child.getLayoutParams());
        } else if (child.getParent() == this) {
            int current = indexOfChild(child);
            if (current != index && index >= 0) {
                detachViewFromParent(current);
                attachViewToParent(child, index > getChildCount() ? -1 : index, child.getLayoutParams());
            }
        } else {
            if (child.getParent() instanceof ViewGroup) ((ViewGroup) child.getParent()).removeView(child);
            addViewInLayout(child, index, child.getLayoutParams(), true);
            dispatchChildAttached(child);
        }
        if (holder != null) holder.mOwnerRecyclerView = this;
        ((LayoutParams) child.getLayoutParams()).mInsetsDirty = true;
    }

    void scrapView(View child) {
        ViewHolder holder = getChildViewHolderInt(child);
        int index = indexOfChild(child);
        if (index < 0) return;
        if (holder == null) {
            removeViewInLayout(child);
            return;
        }
        detachViewFromParent(index);
        holder.mScrapped = true;
        mRecycler.mAttachedScrap.add(holder);
    }

    void removeDetachedScrap(ViewHolder holder) {
        holder.mScrapped = false;
        removeDetachedView(holder.itemView, false);
        dispatchChildDetached(holder.itemView);
    }

    // ---------------------------------------------------------------- scrolling
    public int getScrollState() {
        return mScrollState;
    }

    void setScrollState(int state) {
        if (state == mScrollState) return;
        mScrollState = state;
        if (mLayout != null) mLayout.onScrollStateChanged(state);
        onScrollStateChanged(state);
        if (mScrollListener != null) mScrollListener.onScrollStateChanged(this, state);
        for (OnScrollListener l : new ArrayList<>(mScrollListeners)) l.onScrollStateChanged(this, state);
    }

    public void onScrollStateChanged(int state) {
    }

    public void onScrolled(int dx, int dy) {
    }

    void dispatchOnScrolled(int dx, int dy) {
        onScrollChanged(getScrollX(), getScrollY(), getScrollX() - dx, getScrollY() - dy);
        onScrolled(dx, dy);
        if (mScrollListener != null) mScrollListener.onScrolled(this, dx, dy);
        for (OnScrollListener l : new ArrayList<>(mScrollListeners)) l.onScrolled(this, dx, dy);
    }

    /** Scrolls the content by the given pixels through the layout manager; returns what was consumed. */
    int[] scrollByInternal(int dx, int dy) {
        int[] consumed = new int[2];
        if (mLayout == null || mAdapter == null) return consumed;
        mInLayout = true;
        try {
            mState.mItemCount = mAdapter.getItemCount();
            if (dx != 0 && mLayout.canScrollHorizontally()) {
                consumed[0] = mLayout.scrollHorizontallyBy(dx, mRecycler, mState);
            }
            if (dy != 0 && mLayout.canScrollVertically()) {
                consumed[1] = mLayout.scrollVerticallyBy(dy, mRecycler, mState);
            }
            mRecycler.clearScrap();
        } finally {
            mInLayout = false;
        }
        if (consumed[0] != 0 || consumed[1] != 0) {
            dispatchOnScrolled(consumed[0], consumed[1]);
            invalidate();
        }
        return consumed;
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollByInternal(x, y);
    }

    /**
     * Does nothing, where androidx logs a warning.
     */
    @Override
    public void scrollTo(int x, int y) {
        // RecyclerView has no absolute scroll position; use scrollToPosition.
    }

    public void smoothScrollToPosition(int position) {
        if (mLayout == null) return;
        mLayout.smoothScrollToPosition(this, mState, position);
    }

    public void smoothScrollBy(int dx, int dy) {
        smoothScrollBy(dx, dy, null);
    }

    /**
     * Ignores the interpolator and applies the whole distance at once, passing from SETTLING to
     * IDLE within this call, where androidx animates over several frames.
     */
    public void smoothScrollBy(int dx, int dy, Interpolator interpolator) {
        if (mLayout == null) return;
        if (!mLayout.canScrollHorizontally()) dx = 0;
        if (!mLayout.canScrollVertically()) dy = 0;
        if (dx == 0 && dy == 0) return;
        setScrollState(SCROLL_STATE_SETTLING);
        scrollByInternal(dx, dy);
        setScrollState(SCROLL_STATE_IDLE);
    }

    public boolean fling(int velocityX, int velocityY) {
        if (mLayout == null) return false;
        if (!mLayout.canScrollHorizontally() || Math.abs(velocityX) < mMinFlingVelocity) velocityX = 0;
        if (!mLayout.canScrollVertically() || Math.abs(velocityY) < mMinFlingVelocity) velocityY = 0;
        if (velocityX == 0 && velocityY == 0) return false;
        if (mOnFlingListener != null && mOnFlingListener.onFling(velocityX, velocityY)) return true;
        velocityX = Math.max(-mMaxFlingVelocity, Math.min(velocityX, mMaxFlingVelocity));
        velocityY = Math.max(-mMaxFlingVelocity, Math.min(velocityY, mMaxFlingVelocity));
        // distance travelled by a decelerating fling, roughly v^2 / (2 * deceleration)
        float decel = 2000f * getResources().getDisplayMetrics().density;
        // Unlike androidx's OverScroller fling, the full distance is scrolled at once: at density
        // 1 the deceleration is 2000, so 3000 px/s gives 3000·3000/4000 = 2250 px.
        int dx = (int) Math.signum(velocityX) * (int) (velocityX * (float) velocityX / (2 * decel));
        int dy = (int) Math.signum(velocityY) * (int) (velocityY * (float) velocityY / (2 * decel));
        setScrollState(SCROLL_STATE_SETTLING);
        scrollByInternal(dx, dy);
        setScrollState(SCROLL_STATE_IDLE);
        return true;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (mLayout == null || !mLayout.canScrollVertically()) return false;
        return mLayout.canScrollInDirection(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mLayout == null || !mLayout.canScrollHorizontally()) return false;
        return mLayout.canScrollInDirection(direction);
    }

    @Override
    public int computeVerticalScrollOffset() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.computeVerticalScrollOffset(mState) : 0;
    }

    @Override
    public int computeVerticalScrollExtent() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.computeVerticalScrollExtent(mState) : 0;
    }

    @Override
    public int computeVerticalScrollRange() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.computeVerticalScrollRange(mState) : 0;
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.computeHorizontalScrollOffset(mState) : 0;
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.computeHorizontalScrollExtent(mState) : 0;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.computeHorizontalScrollRange(mState) : 0;
    }

    // ---------------------------------------------------------------- touch
    private boolean dispatchToItemTouchListeners(MotionEvent e, boolean intercept) {
        if (mInterceptingTouchListener != null) {
            if (!intercept) mInterceptingTouchListener.onTouchEvent(this, e);
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mInterceptingTouchListener = null;
            }
            return true;
        }
        for (OnItemTouchListener l : new ArrayList<>(mOnItemTouchListeners)) {
            if (l.onInterceptTouchEvent(this, e)) {
                mInterceptingTouchListener = l;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (dispatchToItemTouchListeners(e, true)) return true;
        if (mLayout == null) return false;
        trackVelocity(e);
        // Reads getX and getY of pointer index 0 only, with none of androidx's active-pointer-id
        // tracking or ACTION_POINTER_DOWN and ACTION_POINTER_UP handling.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = mLastX = e.getX();
                mInitialY = mLastY = e.getY();
                mDragging = false;
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(e);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                break;
            default:
                break;
        }
        return mDragging;
    }

    private void startDragIfNeeded(MotionEvent e) {
        if (mDragging) return;
        float dx = e.getX() - mInitialX;
        float dy = e.getY() - mInitialY;
        boolean h = mLayout.canScrollHorizontally() && Math.abs(dx) > mTouchSlop && Math.abs(dx) >= Math.abs(dy);
        boolean v = mLayout.canScrollVertically() && Math.abs(dy) > mTouchSlop && Math.abs(dy) >= Math.abs(dx);
        if (h || v) {
            mDragging = true;
            mLastX = e.getX();
            mLastY = e.getY();
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            setScrollState(SCROLL_STATE_DRAGGING);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (dispatchToItemTouchListeners(e, false)) return true;
        if (mLayout == null) return false;
        trackVelocity(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = mLastX = e.getX();
                mInitialY = mLastY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                startDragIfNeeded(e);
                if (mDragging) {
                    int dx = mLayout.canScrollHorizontally() ? (int) (mLastX - e.getX()) : 0;
                    int dy = mLayout.canScrollVertically() ? (int) (mLastY - e.getY()) : 0;
                    mLastX = e.getX();
                    mLastY = e.getY();
                    scrollByInternal(dx, dy);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                boolean flung = false;
                if (mDragging && mVelocityTracker != null) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int vx = mLayout.canScrollHorizontally() ? -(int) mVelocityTracker.getXVelocity() : 0;
                    int vy = mLayout.canScrollVertically() ? -(int) mVelocityTracker.getYVelocity() : 0;
                    flung = fling(vx, vy);
                }
                if (!flung) setScrollState(SCROLL_STATE_IDLE);
                resetTouch();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                setScrollState(SCROLL_STATE_IDLE);
                resetTouch();
                break;
            default:
                break;
        }
        return true;
    }

    private void trackVelocity(MotionEvent e) {
        if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(e);
    }

    private void resetTouch() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    // ---------------------------------------------------------------- data observer
    private class RecyclerViewDataObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            mDataSetChanged = true;
            requestLayoutFromData();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            for (int i = 0; i < getChildCount(); i++) {
                ViewHolder h = getChildViewHolderInt(getChildAt(i));
                if (h != null && h.mPosition >= positionStart && h.mPosition < positionStart + itemCount) {
                    h.addFlags(ViewHolder.FLAG_UPDATE);
                    if (payload != null) h.addPayload(payload);
                }
            }
            mRecycler.markRangeUpdated(positionStart, itemCount);
            requestLayoutFromData();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            offsetPositions(positionStart, itemCount);
            if (mLayout != null) mLayout.onItemsAdded(RecyclerView.this, positionStart, itemCount);
            requestLayoutFromData();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            for (int i = 0; i < getChildCount(); i++) {
                ViewHolder h = getChildViewHolderInt(getChildAt(i));
                if (h == null) continue;
                if (h.mPosition >= positionStart + itemCount) h.mPosition -= itemCount;
                else if (h.mPosition >= positionStart) h.addFlags(ViewHolder.FLAG_REMOVED);
            }
            mRecycler.offsetForRemove(positionStart, itemCount);
            if (mLayout != null) mLayout.onItemsRemoved(RecyclerView.this, positionStart, itemCount);
            requestLayoutFromData();
        }
    }

    private void offsetPositions(int start, int count) {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder h = getChildViewHolderInt(getChildAt(i));
            if (h != null && h.mPosition >= start) h.mPosition += count;
        }
        mRecycler.offsetForInsert(start, count);
    }

    private void requestLayoutFromData() {
        if (mInLayout) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        } else {
            requestLayout();
        }
        invalidate();
    }

    // ================================================================ nested types

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        ViewHolder mViewHolder;
        final Rect mDecorInsets = new Rect();
        boolean mInsetsDirty = true;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super((ViewGroup.MarginLayoutParams) source);
        }

        public int getViewLayoutPosition() {
            return mViewHolder.getLayoutPosition();
        }
    }

    public abstract static class ViewHolder {
        static final int FLAG_BOUND = 1;
        static final int FLAG_UPDATE = 2;
        static final int FLAG_INVALID = 4;
        static final int FLAG_REMOVED = 8;

        public final View itemView;
        int mPosition = NO_POSITION;
        /**
         * Unlike androidx, this ViewHolder has no public getItemId, so the id is read only by the
         * Recycler's stable-id lookup.
         */
        long mItemId = NO_ID;
        int mItemViewType = INVALID_TYPE;
        int mFlags;
        boolean mScrapped;
        /**
         * The stub has no setIsRecyclable, so this count stays zero and isRecyclable is always
         * true. androidx keeps a counted not-recyclable flag and also checks the item view's
         * transient state.
         */
        int mIsRecyclableCount;
        List<Object> mPayloads;
        RecyclerView mOwnerRecyclerView;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        void addFlags(int flags) {
            mFlags |= flags;
        }

        void addPayload(Object payload) {
            if (mPayloads == null) mPayloads = new ArrayList<>();
            mPayloads.add(payload);
        }

        List<Object> getUnmodifiedPayloads() {
            if ((mFlags & FLAG_INVALID) != 0 || mPayloads == null) return Collections.emptyList();
            return mPayloads;
        }

        boolean needsBind() {
            return (mFlags & FLAG_BOUND) == 0 || (mFlags & (FLAG_UPDATE | FLAG_INVALID)) != 0;
        }

        boolean isRemoved() {
            return (mFlags & FLAG_REMOVED) != 0;
        }

        void resetInternal() {
            mFlags = 0;
            mPosition = NO_POSITION;
            mItemId = NO_ID;
            mPayloads = null;
            mScrapped = false;
        }

        public final int getLayoutPosition() {
            return mPosition;
        }

        /**
         * Returns the stored position directly. androidx asks the RecyclerView, which also gives
         * NO_POSITION for invalidated or unbound holders and maps the position through pending
         * adapter updates.
         */
        @Deprecated
        public final int getAdapterPosition() {
            if (mOwnerRecyclerView == null || isRemoved()) return NO_POSITION;
            return mPosition;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }

        public final boolean isRecyclable() {
            return mIsRecyclableCount <= 0;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{" + Integer.toHexString(hashCode()) + " position=" + mPosition
                    + " type=" + mItemViewType + "}";
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final AdapterDataObservable mObservable = new AdapterDataObservable();
        private boolean mHasStableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void setHasStableIds(boolean hasStableIds) {
            if (hasObservers()) {
                throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
            }
            mHasStableIds = hasStableIds;
        }

        public final boolean hasStableIds() {
            return mHasStableIds;
        }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            if (holder.itemView.getParent() != null) {
                throw new IllegalStateException("ViewHolder views must not be attached when created.");
            }
            holder.mItemViewType = viewType;
            return holder;
        }

        public final void bindViewHolder(VH holder, int position) {
            holder.mPosition = position;
            if (hasStableIds()) holder.mItemId = getItemId(position);
            List<Object> payloads = holder.getUnmodifiedPayloads();
            onBindViewHolder(holder, position, new ArrayList<>(payloads));
            holder.mFlags = (holder.mFlags & ~(ViewHolder.FLAG_UPDATE | ViewHolder.FLAG_INVALID)) | ViewHolder.FLAG_BOUND;
            holder.mPayloads = null;
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp instanceof LayoutParams) ((LayoutParams) lp).mInsetsDirty = true;
        }

        public void onViewRecycled(VH holder) {
        }

        public void onViewAttachedToWindow(VH holder) {
        }

        public void onViewDetachedFromWindow(VH holder) {
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public final boolean hasObservers() {
            return mObservable.hasObservers();
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            mObservable.registerObserver(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            mObservable.unregisterObserver(observer);
        }

        public final void notifyDataSetChanged() {
            mObservable.notifyChanged();
        }

        public final void notifyItemChanged(int position) {
            mObservable.notifyItemRangeChanged(position, 1, null);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            mObservable.notifyItemRangeChanged(positionStart, itemCount, null);
        }

        public final void notifyItemInserted(int position) {
            mObservable.notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            mObservable.notifyItemRangeInserted(positionStart, itemCount);
        }

        /**
         * The Adapter ends here: androidx also offers notifyItemRangeRemoved, notifyItemMoved and
         * payload forms of notifyItemChanged and notifyItemRangeChanged, none of which exist in
         * this stub.
         */
        public final void notifyItemRemoved(int position) {
            mObservable.notifyItemRangeRemoved(position, 1);
        }
    }

    static class AdapterDataObservable extends Observable<AdapterDataObserver> {
        boolean hasObservers() {
            return !mObservers.isEmpty();
        }

        private List<AdapterDataObserver> snapshot() {
            synchronized (mObservers) {
                return new ArrayList<>(mObservers);
            }
        }

        void notifyChanged() {
            for (AdapterDataObserver o : snapshot()) o.onChanged();
        }

        void notifyItemRangeChanged(int start, int count, Object payload) {
            for (AdapterDataObserver o : snapshot()) o.onItemRangeChanged(start, count, payload);
        }

        void notifyItemRangeInserted(int start, int count) {
            for (AdapterDataObserver o : snapshot()) o.onItemRangeInserted(start, count);
        }

        void notifyItemRangeRemoved(int start, int count) {
            for (AdapterDataObserver o : snapshot()) o.onItemRangeRemoved(start, count);
        }
    }

    /**
     * Unlike androidx, this observer has no onItemRangeMoved.
     */
    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            onItemRangeChanged(positionStart, itemCount);
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }
    }

    public static class RecycledViewPool {
        private final SparseArray<ArrayList<ViewHolder>> mScrap = new SparseArray<>();
        private final SparseArray<Integer> mMax = new SparseArray<>();

        public void clear() {
            mScrap.clear();
        }

        public ViewHolder getRecycledView(int viewType) {
            ArrayList<ViewHolder> list = mScrap.get(viewType);
            if (list == null || list.isEmpty()) return null;
            return list.remove(list.size() - 1);
        }

        public void putRecycledView(ViewHolder scrap) {
            int type = scrap.getItemViewType();
            ArrayList<ViewHolder> list = mScrap.get(type);
            if (list == null) {
                list = new ArrayList<>();
                mScrap.put(type, list);
            }
            Integer max = mMax.get(type);
            // Holds up to 20 holders per view type, where androidx defaults to 5. mMax is never
            // filled, since this pool has no setMaxRecycledViews.
            if (list.size() >= (max == null ? 20 : max)) return;
            scrap.resetInternal();
            list.add(scrap);
        }
    }

    /**
     * Has only attached scrap and a pool. Unlike androidx, there is no cache of recently removed
     * views, no ViewCacheExtension and no way to share the pool between RecyclerViews.
     */
    public final class Recycler {
        final ArrayList<ViewHolder> mAttachedScrap = new ArrayList<>();
        RecycledViewPool mPool = new RecycledViewPool();

        public View getViewForPosition(int position) {
            return getViewForPosition(position, false);
        }

        View getViewForPosition(int position, boolean dryRun) {
            if (mAdapter == null) throw new IllegalStateException("No adapter attached");
            if (position < 0 || position >= mAdapter.getItemCount()) {
                throw new IndexOutOfBoundsException("Invalid item position " + position + ". Item count:" + mAdapter.getItemCount());
            }
            int type = mAdapter.getItemViewType(position);
            ViewHolder holder = null;
            // 1. a scrapped holder for this position
            for (int i = 0; i < mAttachedScrap.size(); i++) {
                ViewHolder h = mAttachedScrap.get(i);
                if (h.mPosition == position && !h.isRemoved() && h.mItemViewType == type
                        && (h.mFlags & ViewHolder.FLAG_INVALID) == 0) {
                    holder = h;
                    break;
                }
            }
            // 2. any scrapped or attached holder for this stable id
            if (holder == null && mAdapter.hasStableIds()) {
                long id = mAdapter.getItemId(position);
                for (ViewHolder h : mAttachedScrap) {
                    if (h.mItemId == id && h.mItemViewType == type && !h.isRemoved()) {
                        holder = h;
                        break;
                    }
                }
            }
            // 3. the pool
            if (holder == null) {
                holder = mPool.getRecycledView(type);
            }
            // 4. a new holder
            if (holder == null) {
                holder = mAdapter.createViewHolder(RecyclerView.this, type);
            }
            holder.mItemViewType = type;
            if (holder.needsBind() || holder.mPosition != position) {
                if (holder.mPosition != position) holder.addFlags(ViewHolder.FLAG_UPDATE);
                mAdapter.bindViewHolder(holder, position);
            }
            holder.mPosition = position;
            holder.mOwnerRecyclerView = RecyclerView.this;
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            LayoutParams rvLp;
            if (lp == null) {
                rvLp = (LayoutParams) generateDefaultLayoutParams();
            } else if (!(lp instanceof LayoutParams) || !checkLayoutParams(lp)) {
                rvLp = (LayoutParams) generateLayoutParams(lp);
            } else {
                rvLp = (LayoutParams) lp;
            }
            if (rvLp != lp) holder.itemView.setLayoutParams(rvLp);
            rvLp.mViewHolder = holder;
            return holder.itemView;
        }

        public void recycleView(View view) {
            ViewHolder holder = getChildViewHolderInt(view);
            if (holder == null) return;
            if (holder.mScrapped) {
                mAttachedScrap.remove(holder);
                removeDetachedScrap(holder);
            } else if (view.getParent() == RecyclerView.this) {
                removeViewInLayout(view);
                dispatchChildDetached(view);
            }
            recycleViewHolderInternal(holder);
        }

        void recycleViewHolderInternal(ViewHolder holder) {
            if (mAdapter != null) mAdapter.onViewRecycled(holder);
            holder.mOwnerRecyclerView = null;
            if (holder.isRecyclable()) mPool.putRecycledView(holder);
        }

        /**
         * Also empties the pool, unlike androidx, whose Recycler.clear keeps pooled holders, so
         * swapping the layout manager here also drops every reusable holder.
         */
        public void clear() {
            mAttachedScrap.clear();
            mPool.clear();
        }

        void clearScrap() {
            for (ViewHolder h : new ArrayList<>(mAttachedScrap)) {
                removeDetachedScrap(h);
                recycleViewHolderInternal(h);
            }
            mAttachedScrap.clear();
        }

        void markAllInvalid() {
            for (ViewHolder h : mAttachedScrap) h.addFlags(ViewHolder.FLAG_INVALID);
        }

        void markRangeUpdated(int start, int count) {
            for (ViewHolder h : mAttachedScrap) {
                if (h.mPosition >= start && h.mPosition < start + count) h.addFlags(ViewHolder.FLAG_UPDATE);
            }
        }

        void offsetForInsert(int start, int count) {
            for (ViewHolder h : mAttachedScrap) if (h.mPosition >= start) h.mPosition += count;
        }

        void offsetForRemove(int start, int count) {
            for (ViewHolder h : mAttachedScrap) {
                if (h.mPosition >= start + count) h.mPosition -= count;
                else if (h.mPosition >= start) h.addFlags(ViewHolder.FLAG_REMOVED);
            }
        }
    }

    /**
     * Carries only the item count. androidx's State also reports pre-layout, structure changes,
     * the remaining scroll distance and the target position of a smooth scroll.
     */
    public static class State {
        int mItemCount;

        public int getItemCount() {
            return mItemCount;
        }
    }

    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
            onDraw(c, parent);
        }

        @Deprecated
        public void onDraw(Canvas c, RecyclerView parent) {
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
            onDrawOver(c, parent);
        }

        @Deprecated
        public void onDrawOver(Canvas c, RecyclerView parent) {
        }

        @Deprecated
        public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
            outRect.set(0, 0, 0, 0);
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            getItemOffsets(outRect, ((LayoutParams) view.getLayoutParams()).getViewLayoutPosition(), parent);
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);
    }

    public static class SimpleOnItemTouchListener implements OnItemTouchListener {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }
    }

    public interface OnChildAttachStateChangeListener {
        void onChildViewAttachedToWindow(View view);

        void onChildViewDetachedFromWindow(View view);
    }

    public abstract static class OnFlingListener {
        public abstract boolean onFling(int velocityX, int velocityY);
    }

    /**
     * Empty and never called during layout, so setItemAnimator has no visible effect here, unlike
     * androidx, where the animator runs add, remove, move and change animations.
     */
    public abstract static class ItemAnimator {
    }

    public abstract static class SmoothScroller {
        private int mTargetPosition = NO_POSITION;
        private RecyclerView mRecyclerView;
        private LayoutManager mLayoutManager;
        private boolean mRunning;

        public interface ScrollVectorProvider {
            PointF computeScrollVectorForPosition(int targetPosition);
        }

        public static class Action {
            public static final int UNDEFINED_DURATION = Integer.MIN_VALUE;
            private int mDx, mDy;

            public Action(int dx, int dy) {
                this(dx, dy, UNDEFINED_DURATION, null);
            }

            public Action(int dx, int dy, int duration, Interpolator interpolator) {
                update(dx, dy, duration, interpolator);
            }

            /**
             * Drops duration and interpolator, which androidx keeps and uses to time the scroll.
             */
            public void update(int dx, int dy, int duration, Interpolator interpolator) {
                mDx = dx;
                mDy = dy;
            }

            public int getDx() {
                return mDx;
            }

            public int getDy() {
                return mDy;
            }
        }

        public void setTargetPosition(int targetPosition) {
            mTargetPosition = targetPosition;
        }

        public int getTargetPosition() {
            return mTargetPosition;
        }

        public LayoutManager getLayoutManager() {
            return mLayoutManager;
        }

        public boolean isRunning() {
            return mRunning;
        }

        public View findViewByPosition(int position) {
            return mLayoutManager.findViewByPosition(position);
        }

        public PointF computeScrollVectorForPosition(int targetPosition) {
            LayoutManager lm = getLayoutManager();
            if (lm instanceof ScrollVectorProvider) {
                return ((ScrollVectorProvider) lm).computeScrollVectorForPosition(targetPosition);
            }
            return null;
        }

        /** Brings the target into view: scrolls to it, then lets the scroller adjust the found view. */
        void start(RecyclerView recyclerView, LayoutManager layoutManager) {
            // Runs in one call rather than over frames as in androidx. There is no
            // onSeekTargetStep, the layout is rebuilt around the target at once, and onTargetFound
            // runs at most once.
            mRecyclerView = recyclerView;
            mLayoutManager = layoutManager;
            if (mTargetPosition == NO_POSITION) return;
            mRunning = true;
            onStart();
            recyclerView.setScrollState(SCROLL_STATE_SETTLING);
            View target = findViewByPosition(mTargetPosition);
            if (target == null) {
                PointF vector = computeScrollVectorForPosition(mTargetPosition);
                layoutManager.scrollToPositionNow(mTargetPosition, vector != null && (vector.x > 0 || vector.y > 0));
                target = findViewByPosition(mTargetPosition);
            }
            if (target != null) {
                Action action = new Action(0, 0);
                onTargetFound(target, recyclerView.mState, action);
                if (action.getDx() != 0 || action.getDy() != 0) {
                    recyclerView.scrollByInternal(action.getDx(), action.getDy());
                }
            }
            stop();
            recyclerView.setScrollState(SCROLL_STATE_IDLE);
        }

        protected final void stop() {
            if (!mRunning) return;
            mRunning = false;
            onStop();
        }

        protected abstract void onStart();

        protected abstract void onStop();

        protected abstract void onTargetFound(View targetView, State state, Action action);
    }

    // ================================================================ LayoutManager
    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;
        private int mWidth, mHeight, mWidthMode, mHeightMode;
        /**
         * Defaults to true, while androidx's base LayoutManager defaults to false and leaves
         * enabling auto-measure to subclasses such as LinearLayoutManager.
         */
        private boolean mAutoMeasure = true;
        SmoothScroller mSmoothScroller;

        public static class Properties {
        }

        void setRecyclerView(RecyclerView rv) {
            mRecyclerView = rv;
            if (rv == null) {
                mWidth = mHeight = 0;
                mWidthMode = mHeightMode = MeasureSpec.EXACTLY;
            } else {
                mWidth = rv.getWidth();
                mHeight = rv.getHeight();
                mWidthMode = mHeightMode = MeasureSpec.EXACTLY;
            }
        }

        void setMeasureSpecs(int wSpec, int hSpec) {
            mWidth = MeasureSpec.getSize(wSpec);
            mWidthMode = MeasureSpec.getMode(wSpec);
            if (mWidthMode == MeasureSpec.UNSPECIFIED) mWidth = 0;
            mHeight = MeasureSpec.getSize(hSpec);
            mHeightMode = MeasureSpec.getMode(hSpec);
            if (mHeightMode == MeasureSpec.UNSPECIFIED) mHeight = 0;
        }

        void setExactMeasureSpecsFrom(RecyclerView rv) {
            setMeasureSpecs(MeasureSpec.makeMeasureSpec(rv.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rv.getHeight(), MeasureSpec.EXACTLY));
        }

        void setMeasuredDimensionFromChildren(int widthSpec, int heightSpec) {
            int count = getChildCount();
            if (count == 0) {
                mRecyclerView.defaultOnMeasure(widthSpec, heightSpec);
                return;
            }
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            Rect bounds = new Rect();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                mRecyclerView.getDecoratedBoundsWithMargins(child, bounds);
                minX = Math.min(minX, bounds.left);
                maxX = Math.max(maxX, bounds.right);
                minY = Math.min(minY, bounds.top);
                maxY = Math.max(maxY, bounds.bottom);
            }
            Rect content = new Rect(minX, minY, maxX, maxY);
            setMeasuredDimension(content, widthSpec, heightSpec);
        }

        public void setMeasuredDimension(Rect childrenBounds, int wSpec, int hSpec) {
            int usedWidth = childrenBounds.width() + getPaddingLeft() + getPaddingRight();
            int usedHeight = childrenBounds.height() + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(chooseSize(wSpec, usedWidth, getMinimumWidth()),
                    chooseSize(hSpec, usedHeight, getMinimumHeight()));
        }

        public void setMeasuredDimension(int widthSize, int heightSize) {
            mRecyclerView.setMeasuredDimensionInternal(widthSize, heightSize);
        }

        public static int chooseSize(int spec, int desired, int min) {
            int mode = MeasureSpec.getMode(spec);
            int size = MeasureSpec.getSize(spec);
            switch (mode) {
                case MeasureSpec.EXACTLY:
                    return size;
                case MeasureSpec.AT_MOST:
                    return Math.min(size, Math.max(desired, min));
                default:
                    return Math.max(desired, min);
            }
        }

        public void onMeasure(Recycler recycler, State state, int widthSpec, int heightSpec) {
            mRecyclerView.defaultOnMeasure(widthSpec, heightSpec);
        }

        public boolean isAutoMeasureEnabled() {
            return mAutoMeasure;
        }

        public abstract LayoutParams generateDefaultLayoutParams();

        public LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
            if (lp instanceof LayoutParams) return new LayoutParams((LayoutParams) lp);
            if (lp instanceof MarginLayoutParams) return new LayoutParams((MarginLayoutParams) lp);
            return new LayoutParams(lp);
        }

        public boolean checkLayoutParams(LayoutParams lp) {
            return lp != null;
        }

        public void onLayoutChildren(Recycler recycler, State state) {
        }

        public void onLayoutCompleted(State state) {
        }

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        boolean canScrollInDirection(int direction) {
            RecyclerView rv = mRecyclerView;
            if (canScrollVertically()) {
                int offset = computeVerticalScrollOffset(rv.mState);
                int range = computeVerticalScrollRange(rv.mState) - computeVerticalScrollExtent(rv.mState);
                if (range == 0) return false;
                return direction < 0 ? offset > 0 : offset < range - 1;
            }
            int offset = computeHorizontalScrollOffset(rv.mState);
            int range = computeHorizontalScrollRange(rv.mState) - computeHorizontalScrollExtent(rv.mState);
            if (range == 0) return false;
            return direction < 0 ? offset > 0 : offset < range - 1;
        }

        public int scrollHorizontallyBy(int dx, Recycler recycler, State state) {
            return 0;
        }

        public int scrollVerticallyBy(int dy, Recycler recycler, State state) {
            return 0;
        }

        public void scrollToPosition(int position) {
        }

        void scrollToPositionNow(int position, boolean alignEnd) {
            scrollToPosition(position);
            if (mRecyclerView != null) {
                mRecyclerView.mLayout.setExactMeasureSpecsFrom(mRecyclerView);
                mRecyclerView.dispatchLayoutStep();
            }
        }

        /**
         * Starts a LinearSmoothScroller by default, whereas androidx's base class only logs an
         * error, so subclasses there must override this method.
         */
        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
            LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext());
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }

        public void startSmoothScroll(SmoothScroller smoothScroller) {
            if (mSmoothScroller != null && mSmoothScroller != smoothScroller && mSmoothScroller.isRunning()) {
                mSmoothScroller.stop();
            }
            mSmoothScroller = smoothScroller;
            smoothScroller.start(mRecyclerView, this);
        }

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }

        public void onScrollStateChanged(int state) {
        }

        public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        }

        public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        }

        public void requestLayout() {
            if (mRecyclerView != null) mRecyclerView.requestLayout();
        }

        // ---- sizes
        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getWidthMode() {
            return mWidthMode;
        }

        public int getHeightMode() {
            return mHeightMode;
        }

        public int getPaddingLeft() {
            return mRecyclerView != null ? mRecyclerView.getPaddingLeft() : 0;
        }

        public int getPaddingTop() {
            return mRecyclerView != null ? mRecyclerView.getPaddingTop() : 0;
        }

        public int getPaddingRight() {
            return mRecyclerView != null ? mRecyclerView.getPaddingRight() : 0;
        }

        public int getPaddingBottom() {
            return mRecyclerView != null ? mRecyclerView.getPaddingBottom() : 0;
        }

        public int getMinimumWidth() {
            return mRecyclerView != null ? mRecyclerView.getMinimumWidth() : 0;
        }

        public int getMinimumHeight() {
            return mRecyclerView != null ? mRecyclerView.getMinimumHeight() : 0;
        }

        public int getItemCount() {
            Adapter a = mRecyclerView != null ? mRecyclerView.getAdapter() : null;
            return a != null ? a.getItemCount() : 0;
        }

        // ---- children
        public int getChildCount() {
            return mRecyclerView != null ? mRecyclerView.getChildCount() : 0;
        }

        public View getChildAt(int index) {
            return mRecyclerView != null ? mRecyclerView.getChildAt(index) : null;
        }

        public void addView(View child) {
            addView(child, -1);
        }

        public void addView(View child, int index) {
            mRecyclerView.addViewInternal(child, index);
        }

        /**
         * Scraps every child, where androidx instead removes and recycles invalid children that
         * are not marked removed when the adapter lacks stable ids.
         */
        public void detachAndScrapAttachedViews(Recycler recycler) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                mRecyclerView.scrapView(getChildAt(i));
            }
        }

        public void removeAndRecycleView(View child, Recycler recycler) {
            recycler.recycleView(child);
        }

        public void removeAndRecycleAllViews(Recycler recycler) {
            for (int i = getChildCount() - 1; i >= 0; i--) recycler.recycleView(getChildAt(i));
        }

        public void offsetChildrenHorizontal(int dx) {
            if (mRecyclerView == null) return;
            for (int i = 0; i < getChildCount(); i++) getChildAt(i).offsetLeftAndRight(dx);
        }

        public void offsetChildrenVertical(int dy) {
            if (mRecyclerView == null) return;
            for (int i = 0; i < getChildCount(); i++) getChildAt(i).offsetTopAndBottom(dy);
        }

        public int getPosition(View view) {
            return ((LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        }

        public View findViewByPosition(int position) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewHolder h = getChildViewHolderInt(child);
                if (h != null && h.getLayoutPosition() == position && !h.isRemoved()) return child;
            }
            return null;
        }

        // ---- measuring and placing children

        public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Rect insets = mRecyclerView.getItemDecorInsetsForChild(child);
            widthUsed += insets.left + insets.right;
            heightUsed += insets.top + insets.bottom;
            int wSpec = getChildMeasureSpec(getWidth(), getWidthMode(),
                    getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed,
                    lp.width, canScrollHorizontally());
            int hSpec = getChildMeasureSpec(getHeight(), getHeightMode(),
                    getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed,
                    lp.height, canScrollVertically());
            child.measure(wSpec, hSpec);
        }

        public static int getChildMeasureSpec(int parentSize, int parentMode, int padding, int childDimension,
                                              boolean canScroll) {
            int size = Math.max(0, parentSize - padding);
            int resultSize = 0;
            int resultMode = 0;
            if (canScroll) {
                if (childDimension >= 0) {
                    resultSize = childDimension;
                    resultMode = MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                    switch (parentMode) {
                        case MeasureSpec.AT_MOST:
                        case MeasureSpec.EXACTLY:
                            resultSize = size;
                            resultMode = parentMode;
                            break;
                        default:
                            resultSize = 0;
                            resultMode = MeasureSpec.UNSPECIFIED;
                            break;
                    }
                } else {
                    resultSize = 0;
                    resultMode = MeasureSpec.UNSPECIFIED;
                }
            } else {
                if (childDimension >= 0) {
                    resultSize = childDimension;
                    resultMode = MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                    resultSize = size;
                    resultMode = parentMode;
                } else {
                    resultSize = size;
                    resultMode = parentMode == MeasureSpec.AT_MOST || parentMode == MeasureSpec.EXACTLY
                            ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED;
                }
            }
            return MeasureSpec.makeMeasureSpec(resultSize, resultMode);
        }

        public void calculateItemDecorationsForChild(View child, Rect outRect) {
            if (mRecyclerView == null) {
                outRect.set(0, 0, 0, 0);
                return;
            }
            outRect.set(mRecyclerView.getItemDecorInsetsForChild(child));
        }

        public void layoutDecorated(View child, int left, int top, int right, int bottom) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            child.layout(left + insets.left, top + insets.top, right - insets.right, bottom - insets.bottom);
        }

        public void layoutDecoratedWithMargins(View child, int left, int top, int right, int bottom) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Rect insets = lp.mDecorInsets;
            child.layout(left + insets.left + lp.leftMargin, top + insets.top + lp.topMargin,
                    right - insets.right - lp.rightMargin, bottom - insets.bottom - lp.bottomMargin);
        }

        public int getDecoratedMeasuredWidth(View child) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            return child.getMeasuredWidth() + insets.left + insets.right;
        }

        public int getDecoratedMeasuredHeight(View child) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            return child.getMeasuredHeight() + insets.top + insets.bottom;
        }

        public int getDecoratedLeft(View child) {
            return child.getLeft() - getLeftDecorationWidth(child);
        }

        public int getDecoratedTop(View child) {
            return child.getTop() - getTopDecorationHeight(child);
        }

        public int getDecoratedRight(View child) {
            return child.getRight() + getRightDecorationWidth(child);
        }

        public int getDecoratedBottom(View child) {
            return child.getBottom() + getBottomDecorationHeight(child);
        }

        public int getLeftDecorationWidth(View child) {
            return ((LayoutParams) child.getLayoutParams()).mDecorInsets.left;
        }

        public int getTopDecorationHeight(View child) {
            return ((LayoutParams) child.getLayoutParams()).mDecorInsets.top;
        }

        public int getRightDecorationWidth(View child) {
            return ((LayoutParams) child.getLayoutParams()).mDecorInsets.right;
        }

        public int getBottomDecorationHeight(View child) {
            return ((LayoutParams) child.getLayoutParams()).mDecorInsets.bottom;
        }

        // ---- scroll metrics
        public int computeHorizontalScrollExtent(State state) {
            return 0;
        }

        public int computeHorizontalScrollOffset(State state) {
            return 0;
        }

        public int computeHorizontalScrollRange(State state) {
            return 0;
        }

        public int computeVerticalScrollExtent(State state) {
            return 0;
        }

        public int computeVerticalScrollOffset(State state) {
            return 0;
        }

        public int computeVerticalScrollRange(State state) {
            return 0;
        }
    }

    void defaultOnMeasure(int widthSpec, int heightSpec) {
        int width = LayoutManager.chooseSize(widthSpec, getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        int height = LayoutManager.chooseSize(heightSpec, getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        setMeasuredDimension(width, height);
    }

    void setMeasuredDimensionInternal(int width, int height) {
        setMeasuredDimension(width, height);
    }
}
