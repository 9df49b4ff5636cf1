// Stand-in for androidx.fragment.app.FragmentManager: keeps the added fragments of an activity (or
// of a parent fragment), runs transactions (now or posted to the main thread), moves each fragment
// to the host's state, and keeps a back stack of transactions that popBackStack reverses.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    public static final int POP_BACK_STACK_INCLUSIVE = 1;

    public interface OnBackStackChangedListener {
        void onBackStackChanged();
    }

    public interface BackStackEntry {
    }

    final FragmentActivity mHost;
    final Fragment mParent;
    int mCurState = Fragment.INITIALIZING;
    private final ArrayList<Fragment> mAdded = new ArrayList<>();
    private final ArrayList<Fragment> mActive = new ArrayList<>();
    private final ArrayList<BackStackRecord> mPending = new ArrayList<>();
    final ArrayList<BackStackRecord> mBackStack = new ArrayList<>();
    private final ArrayList<OnBackStackChangedListener> mBackStackListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mExecuting;
    private boolean mStateSaved;
    private boolean mDestroyed;
    private int mNextIndex;

    private final Runnable mExecCommit = new Runnable() {
        @Override
        public void run() {
            execPendingActions();
        }
    };

    FragmentManager(FragmentActivity host, Fragment parent) {
        mHost = host;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new BackStackRecord(this);
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(mAdded);
    }

    /**
     * This matches mContainerId and looks only at added fragments. The library matches the
     * fragment id and also searches the active fragments that are no longer added.
     */
    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (mAdded.get(i).mContainerId == id) return mAdded.get(i);
        }
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) return null;
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (tag.equals(mAdded.get(i).mTag)) return mAdded.get(i);
        }
        for (Fragment f : mActive) {
            if (tag.equals(f.mTag)) return f;
        }
        return null;
    }

    public boolean executePendingTransactions() {
        return execPendingActions();
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * There is no state-loss check here, and child managers are not popped first. The library
     * throws IllegalStateException when this is called after onSaveInstanceState.
     */
    public boolean popBackStackImmediate() {
        execPendingActions();
        if (mBackStack.isEmpty()) return false;
        BackStackRecord record = mBackStack.remove(mBackStack.size() - 1);
        record.executePop();
        moveToState();
        notifyBackStackChanged();
        return true;
    }

    // ---- transactions
    int scheduleCommit(BackStackRecord record, boolean allowStateLoss) {
        // After dispatchDestroy, this still queues and posts the record. The library throws
        // IllegalStateException for a destroyed manager, or drops the transaction silently when
        // state loss is allowed.
        if (!allowStateLoss && mStateSaved) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
        mPending.add(record);
        mHandler.removeCallbacks(mExecCommit);
        mHandler.post(mExecCommit);
        return record.mAddToBackStack ? mNextIndex++ : -1;
    }

    void commitNow(BackStackRecord record) {
        execPendingActions();
        runRecord(record);
        moveToState();
    }

    boolean execPendingActions() {
        if (mExecuting) return false;
        boolean did = false;
        mExecuting = true;
        try {
            while (!mPending.isEmpty()) {
                ArrayList<BackStackRecord> records = new ArrayList<>(mPending);
                mPending.clear();
                for (BackStackRecord r : records) runRecord(r);
                did = true;
            }
        } finally {
            mExecuting = false;
        }
        if (did) moveToState();
        return did;
    }

    private void runRecord(BackStackRecord record) {
        record.executeOps();
        if (record.mAddToBackStack) {
            mBackStack.add(record);
            notifyBackStackChanged();
        }
    }

    private void notifyBackStackChanged() {
        for (OnBackStackChangedListener l : new ArrayList<>(mBackStackListeners)) l.onBackStackChanged();
    }

    // ---- operations used by BackStackRecord
    void addFragment(Fragment f) {
        if (!mActive.contains(f)) mActive.add(f);
        if (!f.mDetached && !mAdded.contains(f)) mAdded.add(f);
        f.mAdded = !f.mDetached;
        f.mRemoving = false;
    }

    void removeFragment(Fragment f) {
        mAdded.remove(f);
        f.mAdded = false;
        f.mRemoving = true;
    }

    void showFragment(Fragment f) {
        if (f.mHidden) {
            f.mHidden = false;
            f.performHiddenChanged(false);
        }
    }

    void hideFragment(Fragment f) {
        if (!f.mHidden) {
            f.mHidden = true;
            f.performHiddenChanged(true);
        }
    }

    void detachFragment(Fragment f) {
        if (!f.mDetached) {
            f.mDetached = true;
            mAdded.remove(f);
            f.mAdded = false;
        }
    }

    void attachFragment(Fragment f) {
        if (f.mDetached) {
            f.mDetached = false;
            if (!mAdded.contains(f)) mAdded.add(f);
            f.mAdded = true;
        }
    }

    List<Fragment> addedInContainer(int containerId) {
        List<Fragment> out = new ArrayList<>();
        for (Fragment f : mAdded) if (f.mContainerId == containerId) out.add(f);
        return out;
    }

    // ---- state
    void dispatchState(int state) {
        if (state > mCurState) mStateSaved = false;
        mCurState = state;
        if (state >= Fragment.STARTED) execPendingActions();
        moveToState();
    }

    void dispatchDestroy() {
        mDestroyed = true;
        mCurState = Fragment.INITIALIZING;
        moveToState();
        mHandler.removeCallbacks(mExecCommit);
    }

    void saveState() {
        mStateSaved = true;
    }

    void clearSavedState() {
        mStateSaved = false;
    }

    void moveToState() {
        for (Fragment f : new ArrayList<>(mActive)) {
            moveToState(f, targetState(f));
            if (f.mState == Fragment.INITIALIZING && !mAdded.contains(f)) {
                mActive.remove(f);
            }
        }
    }

    private int targetState(Fragment f) {
        int max = mCurState;
        if (f.mRemoving) {
            max = Math.min(max, Fragment.INITIALIZING);
        } else if (f.mDetached) {
            max = Math.min(max, Fragment.CREATED);
        }
        if (f.mMaxState == Lifecycle.State.CREATED) max = Math.min(max, Fragment.CREATED);
        else if (f.mMaxState == Lifecycle.State.STARTED) max = Math.min(max, Fragment.STARTED);
        else if (f.mMaxState == Lifecycle.State.INITIALIZED) max = Math.min(max, Fragment.ATTACHED);
        return max;
    }

    void moveToState(Fragment f, int target) {
        while (f.mState < target) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.performAttach(mHost, this, mParent);
                    break;
                case Fragment.ATTACHED:
                    f.performCreate(f.mSavedFragmentState);
                    break;
                case Fragment.CREATED:
                    f.performCreateView(findContainer(f), f.mSavedFragmentState);
                    break;
                case Fragment.VIEW_CREATED:
                    f.performStart();
                    break;
                case Fragment.STARTED:
                    f.performResume();
                    break;
                default:
                    return;
            }
        }
        while (f.mState > target) {
            switch (f.mState) {
                case Fragment.RESUMED:
                    f.performPause();
                    break;
                case Fragment.STARTED:
                    f.performStop();
                    break;
                case Fragment.VIEW_CREATED:
                    f.performDestroyView();
                    break;
                case Fragment.CREATED:
                    f.performDestroy(f.mRemoving || mDestroyed);
                    break;
                case Fragment.ATTACHED:
                    f.performDetach();
                    break;
                default:
                    return;
            }
        }
    }

    private ViewGroup findContainer(Fragment f) {
        if (f.mContainerId == 0) return null;
        View v = null;
        if (mParent != null) {
            if (mParent.getView() != null) v = mParent.getView().findViewById(f.mContainerId);
        } else if (mHost != null) {
            v = mHost.findViewById(f.mContainerId);
        }
        if (v == null) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.mContainerId)
                    + " for fragment " + f);
        }
        return (ViewGroup) v;
    }
}
