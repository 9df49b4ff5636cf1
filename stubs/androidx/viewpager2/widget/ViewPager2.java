// Stand-in for androidx.viewpager2.widget.ViewPager2: full-size pages shown by an inner
// RecyclerView (horizontal or vertical) that snaps one page at a time and reports the page
// changes to its OnPageChangeCallbacks.
package androidx.viewpager2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts a RecyclerView with a LinearLayoutManager and PagerSnapHelper, passes its scroll states
 * and offsets to the callbacks, and keeps mCurrentItem in step. Unlike the library, it saves no
 * instance state and has no setter for the transformer or user input, so transforms never apply
 * and touches always pass through.
 */
public final class ViewPager2 extends ViewGroup {
    public static final int ORIENTATION_HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int ORIENTATION_VERTICAL = RecyclerView.VERTICAL;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;
    public static final int OFFSCREEN_PAGE_LIMIT_DEFAULT = -1;

    public abstract static class OnPageChangeCallback {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
        }

        public void onPageScrollStateChanged(int state) {
        }
    }

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private final RecyclerView mRecyclerView;
    private final LinearLayoutManager mLayoutManager;
    private final List<OnPageChangeCallback> mCallbacks = new ArrayList<>();
    private int mCurrentItem;
    private int mOffscreenPageLimit = OFFSCREEN_PAGE_LIMIT_DEFAULT;
    private boolean mUserInputEnabled = true;
    private int mScrollState = SCROLL_STATE_IDLE;
    private PageTransformer mPageTransformer;

    private final RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            clampCurrentItem();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            clampCurrentItem();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            clampCurrentItem();
        }
    };

    public ViewPager2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPager2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRecyclerView = new RecyclerView(context) {
            @Override
            public boolean onInterceptTouchEvent(android.view.MotionEvent e) {
                return mUserInputEnabled && super.onInterceptTouchEvent(e);
            }

            @Override
            public boolean onTouchEvent(android.view.MotionEvent e) {
                return mUserInputEnabled && super.onTouchEvent(e);
            }
        };
        mRecyclerView.setId(View.generateViewId());
        mLayoutManager = new LinearLayoutManager(context, ORIENTATION_HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                if (lp.width != LayoutParams.MATCH_PARENT || lp.height != LayoutParams.MATCH_PARENT) {
                    throw new IllegalStateException("Pages must fill the whole ViewPager2 (use match_parent)");
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        new PagerSnapHelper().attachToRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                setScrollState(newState);
                // The selected page is decided only once scrolling stops, while the library
                // already reports onPageSelected when settling starts toward a new page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) updateCurrentFromScroll();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int first = mLayoutManager.findFirstVisibleItemPosition();
                if (first == RecyclerView.NO_POSITION) return;
                View v = mLayoutManager.findViewByPosition(first);
                int size = mLayoutManager.getOrientation() == ORIENTATION_HORIZONTAL ? getPageWidth() : getPageHeight();
                // The offset comes straight from the left or top edge, with none of the
                // right-to-left handling the library applies to mirrored horizontal layouts.
                int offsetPx = v == null ? 0 : (mLayoutManager.getOrientation() == ORIENTATION_HORIZONTAL
                        ? -v.getLeft() + mRecyclerView.getPaddingLeft() : -v.getTop() + mRecyclerView.getPaddingTop());
                float offset = size > 0 ? (float) offsetPx / size : 0f;
                for (OnPageChangeCallback c : new ArrayList<>(mCallbacks)) c.onPageScrolled(first, offset, offsetPx);
                applyTransformer();
            }
        });
        mRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        attachViewToParent(mRecyclerView, 0, mRecyclerView.getLayoutParams());
        if (attrs != null) {
            String o = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation");
            if (o != null && (o.equals("1") || o.equalsIgnoreCase("vertical"))) setOrientation(ORIENTATION_VERTICAL);
        }
    }

    private int getPageWidth() {
        return mRecyclerView.getWidth() - mRecyclerView.getPaddingLeft() - mRecyclerView.getPaddingRight();
    }

    private int getPageHeight() {
        return mRecyclerView.getHeight() - mRecyclerView.getPaddingTop() - mRecyclerView.getPaddingBottom();
    }

    private void setScrollState(int state) {
        if (mScrollState == state) return;
        mScrollState = state;
        for (OnPageChangeCallback c : new ArrayList<>(mCallbacks)) c.onPageScrollStateChanged(state);
    }

    private void updateCurrentFromScroll() {
        int pos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) pos = mLayoutManager.findFirstVisibleItemPosition();
        if (pos != RecyclerView.NO_POSITION && pos != mCurrentItem) {
            mCurrentItem = pos;
            dispatchSelected(pos);
        }
    }

    private void dispatchSelected(int position) {
        for (OnPageChangeCallback c : new ArrayList<>(mCallbacks)) c.onPageSelected(position);
    }

    private void clampCurrentItem() {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter == null) return;
        int count = adapter.getItemCount();
        int clamped = Math.max(0, Math.min(mCurrentItem, count - 1));
        if (count > 0 && clamped != mCurrentItem) {
            mCurrentItem = clamped;
            dispatchSelected(clamped);
        }
    }

    private void applyTransformer() {
        if (mPageTransformer == null) return;
        boolean horizontal = mLayoutManager.getOrientation() == ORIENTATION_HORIZONTAL;
        int size = horizontal ? getPageWidth() : getPageHeight();
        if (size <= 0) return;
        for (int i = 0; i < mLayoutManager.getChildCount(); i++) {
            View page = mLayoutManager.getChildAt(i);
            float start = horizontal ? page.getLeft() - mRecyclerView.getPaddingLeft() : page.getTop() - mRecyclerView.getPaddingTop();
            mPageTransformer.transformPage(page, start / size);
        }
    }

    // ---------------------------------------------------------------- API
    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter old = mRecyclerView.getAdapter();
        if (old != null) old.unregisterAdapterDataObserver(mDataObserver);
        mRecyclerView.setAdapter(adapter);
        mCurrentItem = 0;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataObserver);
            if (adapter.getItemCount() > 0) dispatchSelected(0);
        }
    }

    public RecyclerView.Adapter getAdapter() {
        return mRecyclerView.getAdapter();
    }

    /**
     * smoothScroll is ignored and the jump is instant, unlike the library, which animates the
     * scroll when it is true.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() <= 0) return;
        item = Math.max(0, Math.min(item, adapter.getItemCount() - 1));
        if (item == mCurrentItem && mScrollState == SCROLL_STATE_IDLE) return;
        mCurrentItem = item;
        mLayoutManager.scrollToPositionWithOffset(item, 0);
        dispatchSelected(item);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public int getScrollState() {
        return mScrollState;
    }

    public void setOffscreenPageLimit(int limit) {
        if (limit < 1 && limit != OFFSCREEN_PAGE_LIMIT_DEFAULT) {
            throw new IllegalArgumentException("Offscreen page limit must be OFFSCREEN_PAGE_LIMIT_DEFAULT or a number > 0");
        }
        // The limit is only stored and no extra pages are laid out offscreen, whereas the library
        // keeps that many pages on each side of the current one.
        mOffscreenPageLimit = limit;
        mRecyclerView.requestLayout();
    }

    public int getOffscreenPageLimit() {
        return mOffscreenPageLimit;
    }

    public void setOrientation(int orientation) {
        mLayoutManager.setOrientation(orientation);
    }

    public int getOrientation() {
        return mLayoutManager.getOrientation();
    }

    public void registerOnPageChangeCallback(OnPageChangeCallback callback) {
        mCallbacks.add(callback);
    }

    public void unregisterOnPageChangeCallback(OnPageChangeCallback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mRecyclerView, widthMeasureSpec, heightMeasureSpec);
        int width = Math.max(mRecyclerView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        int height = Math.max(mRecyclerView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mRecyclerView.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
        if (mScrollState == SCROLL_STATE_IDLE) {
            View current = mLayoutManager.findViewByPosition(mCurrentItem);
            if (current == null && getAdapter() != null && getAdapter().getItemCount() > mCurrentItem) {
                mLayoutManager.scrollToPositionWithOffset(mCurrentItem, 0);
            }
        }
        applyTransformer();
    }
}
