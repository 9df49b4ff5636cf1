// Stand-in for androidx.viewpager2.adapter.FragmentStateAdapter: pages that are fragments created
// by createFragment, added to the FragmentManager into their page container once it is attached,
// with only the current page resumed, and removed when their page is recycled.
package androidx.viewpager2.adapter;

import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates each page's fragment on first bind and adds it to the holder's container once that
 * container is attached. The current page is capped at RESUMED and the others at STARTED, and a
 * page's fragment is removed when its holder is recycled. Unlike the library, the Lifecycle
 * argument is ignored, and a recycled page's fragment state is dropped rather than saved, so a
 * revisited page starts fresh from createFragment.
 */
public abstract class FragmentStateAdapter extends RecyclerView.Adapter<FragmentViewHolder> {
    final FragmentManager mFragmentManager;
    final Map<Long, Fragment> mFragments = new HashMap<>();
    private ViewPager2 mViewPager;
    private long mPrimaryItemId = RecyclerView.NO_ID;

    private final ViewPager2.OnPageChangeCallback mPageCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            updateFragmentMaxLifecycle();
        }
    };

    public FragmentStateAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        mFragmentManager = fragmentManager;
        super.setHasStableIds(true);
    }

    public abstract Fragment createFragment(int position);

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public final void setHasStableIds(boolean hasStableIds) {
        throw new UnsupportedOperationException("Stable Ids are required for the adapter to function properly");
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        ViewParent parent = recyclerView.getParent();
        if (parent instanceof ViewPager2) {
            mViewPager = (ViewPager2) parent;
            mViewPager.registerOnPageChangeCallback(mPageCallback);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (mViewPager != null) mViewPager.unregisterOnPageChangeCallback(mPageCallback);
        mViewPager = null;
    }

    @Override
    public final FragmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return FragmentViewHolder.create(parent);
    }

    @Override
    public final void onBindViewHolder(FragmentViewHolder holder, int position) {
        long itemId = getItemId(position);
        if (holder.mBoundItemId != RecyclerView.NO_ID && holder.mBoundItemId != itemId) {
            removeFragment(holder.mBoundItemId);
        }
        holder.mBoundItemId = itemId;
        if (!mFragments.containsKey(itemId)) {
            mFragments.put(itemId, createFragment(position));
        }
        if (holder.getContainer().isAttachedToWindow()) placeFragmentInViewHolder(holder);
    }

    @Override
    public final void onViewAttachedToWindow(FragmentViewHolder holder) {
        placeFragmentInViewHolder(holder);
    }

    @Override
    public final void onViewRecycled(FragmentViewHolder holder) {
        if (holder.mBoundItemId != RecyclerView.NO_ID) removeFragment(holder.mBoundItemId);
        holder.mBoundItemId = RecyclerView.NO_ID;
    }

    void placeFragmentInViewHolder(FragmentViewHolder holder) {
        Fragment fragment = mFragments.get(holder.mBoundItemId);
        if (fragment == null || mFragmentManager.isDestroyed()) return;
        if (fragment.isAdded()) {
            if (fragment.getView() != null && fragment.getView().getParent() != holder.getContainer()) {
                if (fragment.getView().getParent() instanceof ViewGroup) {
                    ((ViewGroup) fragment.getView().getParent()).removeView(fragment.getView());
                }
                holder.getContainer().removeAllViews();
                holder.getContainer().addView(fragment.getView());
            }
            return;
        }
        boolean primary = mViewPager == null || holder.mBoundItemId == getItemId(mViewPager.getCurrentItem());
        // Commits with state loss allowed even after the FragmentManager has saved its state,
        // where the library waits for the host lifecycle before adding.
        mFragmentManager.beginTransaction()
                .add(holder.getContainer().getId(), fragment, "f" + holder.mBoundItemId)
                .setMaxLifecycle(fragment, primary ? Lifecycle.State.RESUMED : Lifecycle.State.STARTED)
                .commitNowAllowingStateLoss();
        if (primary) mPrimaryItemId = holder.mBoundItemId;
    }

    private void removeFragment(long itemId) {
        Fragment fragment = mFragments.remove(itemId);
        if (fragment == null || !fragment.isAdded() || mFragmentManager.isDestroyed()) return;
        mFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
    }

    /**
     * Runs only on page selection, whereas the library also reruns this after data changes and
     * host lifecycle events and skips it while a scroll is in progress.
     */
    void updateFragmentMaxLifecycle() {
        if (mViewPager == null || mFragmentManager.isDestroyed() || getItemCount() == 0) return;
        int current = mViewPager.getCurrentItem();
        if (current >= getItemCount()) return;
        long currentId = getItemId(current);
        if (currentId == mPrimaryItemId) return;
        androidx.fragment.app.FragmentTransaction tx = mFragmentManager.beginTransaction();
        boolean any = false;
        for (Map.Entry<Long, Fragment> e : mFragments.entrySet()) {
            Fragment f = e.getValue();
            if (!f.isAdded()) continue;
            tx.setMaxLifecycle(f, e.getKey() == currentId ? Lifecycle.State.RESUMED : Lifecycle.State.STARTED);
            any = true;
        }
        mPrimaryItemId = currentId;
        if (any) tx.commitNowAllowingStateLoss();
    }
}
