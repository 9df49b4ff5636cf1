// Stand-in for androidx.viewpager.widget.ViewPager: shows one page of its PagerAdapter at a time,
// keeps offscreenPageLimit pages on each side instantiated, pages by horizontal drag or by
// setCurrentItem, and reports page changes to its listeners.
package androidx.viewpager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;
    private static final int DEFAULT_OFFSCREEN_PAGES = 1;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    public interface OnAdapterChangeListener {
        void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter);
    }

    static class ItemInfo {
        Object object;
        int position;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public boolean isDecor;

        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mOffscreenPageLimit = DEFAULT_OFFSCREEN_PAGES;
    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();
    private OnPageChangeListener mOnPageChangeListener;
    private final List<OnAdapterChangeListener> mAdapterChangeListeners = new ArrayList<>();
    private PageTransformer mPageTransformer;
    private int mPageMargin;
    private int mScrollState = SCROLL_STATE_IDLE;
    private final PagerObserver mObserver = new PagerObserver();
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private float mInitialX, mInitialY, mLastX;
    private boolean mDragging;
    private VelocityTracker mVelocityTracker;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledPagingTouchSlop();
        // The library fixes its minimum fling velocity at 400 dp per second instead of taking the
        // system value used here.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        // The library passes false because it draws page-margin drawables and edge glows; this
        // stub draws nothing of its own.
        setWillNotDraw(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
    }

    // ---------------------------------------------------------------- adapter
    public void setAdapter(PagerAdapter adapter) {
        PagerAdapter old = mAdapter;
        if (old != null) {
            old.setViewPagerObserver(null);
            old.startUpdate(this);
            for (ItemInfo ii : mItems) old.destroyItem(this, ii.position, ii.object);
            old.finishUpdate(this);
            mItems.clear();
            removeNonDecorViews();
            mCurItem = 0;
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.setViewPagerObserver(mObserver);
            populate();
            requestLayout();
        }
        for (OnAdapterChangeListener l : new ArrayList<>(mAdapterChangeListeners)) {
            l.onAdapterChanged(this, old, adapter);
        }
    }

    private void removeNonDecorViews() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (!(lp instanceof LayoutParams) || !((LayoutParams) lp).isDecor) removeViewAt(i);
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    // ---------------------------------------------------------------- listeners

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.remove(listener);
    }

    public void clearOnPageChangeListeners() {
        mListeners.clear();
    }

    private void dispatchOnPageSelected(int position) {
        if (mOnPageChangeListener != null) mOnPageChangeListener.onPageSelected(position);
        for (OnPageChangeListener l : new ArrayList<>(mListeners)) l.onPageSelected(position);
    }

    private void dispatchOnPageScrolled(int position, float offset, int offsetPixels) {
        if (mOnPageChangeListener != null) mOnPageChangeListener.onPageScrolled(position, offset, offsetPixels);
        for (OnPageChangeListener l : new ArrayList<>(mListeners)) l.onPageScrolled(position, offset, offsetPixels);
    }

    private void setScrollState(int state) {
        if (mScrollState == state) return;
        mScrollState = state;
        if (mOnPageChangeListener != null) mOnPageChangeListener.onPageScrollStateChanged(state);
        for (OnPageChangeListener l : new ArrayList<>(mListeners)) l.onPageScrollStateChanged(state);
    }

    // ---------------------------------------------------------------- current item
    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false);
    }

    void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        // The smoothScroll flag is ignored: the view jumps with scrollTo and reports
        // onPageSelected, an onPageScrolled at offset 0 and the idle state at once, where the
        // library animates with a Scroller and reports settling first.
        if (mAdapter == null || mAdapter.getCount() <= 0) return;
        if (item < 0) item = 0;
        else if (item >= mAdapter.getCount()) item = mAdapter.getCount() - 1;
        boolean changed = mCurItem != item;
        if (!changed && !always && !mItems.isEmpty()) {
            scrollToItem(item);
            return;
        }
        mCurItem = item;
        populate();
        scrollToItem(item);
        if (changed) dispatchOnPageSelected(item);
        dispatchOnPageScrolled(item, 0f, 0);
        setScrollState(SCROLL_STATE_IDLE);
    }

    private void scrollToItem(int item) {
        int width = getClientWidth();
        scrollTo(item * (width + mPageMargin), 0);
        applyTransformer();
    }

    public int getOffscreenPageLimit() {
        return mOffscreenPageLimit;
    }

    public void setOffscreenPageLimit(int limit) {
        if (limit < DEFAULT_OFFSCREEN_PAGES) limit = DEFAULT_OFFSCREEN_PAGES;
        if (limit != mOffscreenPageLimit) {
            mOffscreenPageLimit = limit;
            populate();
        }
    }

    private int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    // ---------------------------------------------------------------- population
    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) if (ii.position == position) return ii;
        return null;
    }

    ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) return ii;
        }
        return null;
    }

    /**
     * Unlike the library, this does not throw IllegalStateException when the adapter's count
     * changed without notifyDataSetChanged being called.
     */
    void populate() {
        if (mAdapter == null) return;
        int count = mAdapter.getCount();
        mAdapter.startUpdate(this);
        int start = Math.max(0, mCurItem - mOffscreenPageLimit);
        int end = Math.min(count - 1, mCurItem + mOffscreenPageLimit);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            if (ii.position < start || ii.position > end) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = start; pos <= end; pos++) {
            if (infoForPosition(pos) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                ii.object = mAdapter.instantiateItem(this, pos);
                int index = 0;
                while (index < mItems.size() && mItems.get(index).position < pos) index++;
                mItems.add(index, ii);
            }
        }
        ItemInfo cur = infoForPosition(mCurItem);
        if (count > 0) mAdapter.setPrimaryItem(this, mCurItem, cur != null ? cur.object : null);
        mAdapter.finishUpdate(this);
        requestLayout();
    }

    void dataSetChanged() {
        int count = mAdapter.getCount();
        boolean needPopulate = mItems.size() < mOffscreenPageLimit * 2 + 1 && mItems.size() < count;
        int newCurrItem = mCurItem;
        boolean isUpdating = false;
        for (int i = 0; i < mItems.size(); i++) {
            ItemInfo ii = mItems.get(i);
            int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_UNCHANGED) continue;
            if (newPos == PagerAdapter.POSITION_NONE) {
                mItems.remove(i);
                i--;
                if (!isUpdating) {
                    mAdapter.startUpdate(this);
                    isUpdating = true;
                }
                mAdapter.destroyItem(this, ii.position, ii.object);
                needPopulate = true;
                if (mCurItem == ii.position) newCurrItem = Math.max(0, Math.min(mCurItem, count - 1));
                continue;
            }
            if (ii.position != newPos) {
                if (ii.position == mCurItem) newCurrItem = newPos;
                ii.position = newPos;
                needPopulate = true;
            }
        }
        if (isUpdating) mAdapter.finishUpdate(this);
        if (count > 0 && newCurrItem >= count) newCurrItem = count - 1;
        if (needPopulate || newCurrItem != mCurItem) {
            boolean changed = newCurrItem != mCurItem;
            mCurItem = Math.max(0, newCurrItem);
            populate();
            scrollToItem(mCurItem);
            if (changed) dispatchOnPageSelected(mCurItem);
            requestLayout();
        }
    }

    private class PagerObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            dataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataSetChanged();
        }
    }

    // ---------------------------------------------------------------- measure / layout
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // The library takes its size from the specs alone and ignores child heights; this stub
        // wraps a non-exact height to its tallest page, e.g. tallest 300 with 10 px padding top
        // and bottom under AT_MOST 500 gives 320.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int maxH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                maxH = Math.max(maxH, child.getMeasuredHeight());
            }
            int h = maxH + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), h);
            height = h - getPaddingTop() - getPaddingBottom();
        }
        int wSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) child.measure(wSpec, hSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getClientWidth();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            ItemInfo ii = mAdapter != null ? infoForChild(child) : null;
            // Children without an ItemInfo, decor views included, are left unplaced here, while
            // the library lays decor views out along the edges by gravity.
            if (ii == null) continue;
            int left = getPaddingLeft() + ii.position * (width + mPageMargin);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        if (!mDragging) scrollTo(mCurItem * (width + mPageMargin), 0);
        applyTransformer();
    }

    private void applyTransformer() {
        if (mPageTransformer == null || mAdapter == null) return;
        int scrollX = getScrollX();
        int width = getClientWidth();
        if (width <= 0) return;
        // The library skips decor views when transforming; here every child gets a position, e.g.
        // padding 0, left 2160, scroll 1080 and width 1080 give 1.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float pos = (float) (child.getLeft() - getPaddingLeft() - scrollX) / width;
            mPageTransformer.transformPage(child, pos);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!checkLayoutParams(params)) params = generateLayoutParams(params);
        super.addView(child, index, params);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams && super.checkLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    // ---------------------------------------------------------------- touch paging
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mAdapter == null) return false;
        // Decided from the current item rather than, as in the library, from scroll position
        // against the first and last page offsets; direction 0 is read as forward here, where the
        // library returns false.
        return direction < 0 ? mCurItem > 0 : mCurItem < mAdapter.getCount() - 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = mLastX = ev.getX();
                mInitialY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - mInitialX;
                float dy = ev.getY() - mInitialY;
                // The library also gives up the drag when a child view can scroll horizontally in
                // that direction; no such check is made here.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) * 0.5f > Math.abs(dy)) {
                    startDrag(ev);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        return mDragging;
    }

    private void startDrag(MotionEvent ev) {
        mDragging = true;
        mLastX = ev.getX();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) return false;
        if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
        int width = getClientWidth() + mPageMargin;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = mLastX = ev.getX();
                mInitialY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mInitialX) > mTouchSlop) startDrag(ev);
                if (mDragging && width > 0) {
                    float delta = mLastX - ev.getX();
                    mLastX = ev.getX();
                    int maxScroll = (mAdapter.getCount() - 1) * width;
                    int x = (int) Math.max(0, Math.min(getScrollX() + delta, maxScroll));
                    scrollTo(x, 0);
                    int page = x / width;
                    dispatchOnPageScrolled(page, (float) (x - page * width) / width, x - page * width);
                    applyTransformer();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging && width > 0) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float v = mVelocityTracker.getXVelocity();
                    float totalDelta = ev.getX() - mInitialX;
                    int target = mCurItem;
                    // The library picks the page with its own fling distance and a 0.4 or 0.6
                    // page-offset cutoff, then scrolls there smoothly; here a fling past the touch
                    // slop or a drag beyond half a page width moves one page and the jump is
                    // immediate.
                    if (Math.abs(v) > mMinFlingVelocity && Math.abs(totalDelta) > mTouchSlop) {
                        target = v < 0 ? mCurItem + 1 : mCurItem - 1;
                    } else if (Math.abs(totalDelta) > width / 2f) {
                        target = totalDelta < 0 ? mCurItem + 1 : mCurItem - 1;
                    }
                    mDragging = false;
                    setScrollState(SCROLL_STATE_SETTLING);
                    setCurrentItemInternal(target, true, true);
                }
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            default:
                break;
        }
        return true;
    }
}
