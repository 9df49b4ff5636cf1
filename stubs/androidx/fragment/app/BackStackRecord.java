// Stand-in for the androidx.fragment.app back stack record: the operations of one committed
// FragmentTransaction, applied forwards on commit and backwards when popped.
package androidx.fragment.app;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

final class BackStackRecord extends FragmentTransaction implements FragmentManager.BackStackEntry {
    static final class Op {
        int cmd;
        Fragment fragment;
        Lifecycle.State oldMax;
        Lifecycle.State newMax;

        Op(int cmd, Fragment fragment) {
            this.cmd = cmd;
            this.fragment = fragment;
        }
    }

    final FragmentManager mManager;
    final ArrayList<Op> mOps = new ArrayList<>();
    final ArrayList<Runnable> mCommitRunnables = new ArrayList<>();
    boolean mAddToBackStack;
    boolean mCommitted;
    int mIndex = -1;

    BackStackRecord(FragmentManager manager) {
        mManager = manager;
    }

    private void doAddOp(int containerViewId, Fragment fragment, String tag, int cmd) {
        if (tag != null) {
            if (fragment.mTag != null && !tag.equals(fragment.mTag)) {
                throw new IllegalStateException("Can't change tag of fragment " + fragment);
            }
            fragment.mTag = tag;
        }
        // The container id is set with no check against an id the fragment already has. The
        // library throws IllegalStateException when a fragment that already has a non-zero id is
        // added under a different container id.
        if (containerViewId != 0) {
            fragment.mContainerId = containerViewId;
            fragment.mFragmentId = containerViewId;
        }
        // Bound to its manager now, so a dismiss before this transaction runs still removes it.
        fragment.mFragmentManager = mManager;
        mOps.add(new Op(cmd, fragment));
    }

    @Override
    public FragmentTransaction add(Fragment fragment, String tag) {
        doAddOp(0, fragment, tag, OP_ADD);
        return this;
    }

    @Override
    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        doAddOp(containerViewId, fragment, null, OP_ADD);
        return this;
    }

    @Override
    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        doAddOp(containerViewId, fragment, tag, OP_ADD);
        return this;
    }

    @Override
    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return replace(containerViewId, fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        if (containerViewId == 0) throw new IllegalArgumentException("Must use non-zero containerViewId");
        doAddOp(containerViewId, fragment, tag, OP_REPLACE);
        return this;
    }

    @Override
    public FragmentTransaction remove(Fragment fragment) {
        mOps.add(new Op(OP_REMOVE, fragment));
        return this;
    }

    @Override
    public FragmentTransaction hide(Fragment fragment) {
        mOps.add(new Op(OP_HIDE, fragment));
        return this;
    }

    @Override
    public FragmentTransaction show(Fragment fragment) {
        mOps.add(new Op(OP_SHOW, fragment));
        return this;
    }

    @Override
    public FragmentTransaction detach(Fragment fragment) {
        mOps.add(new Op(OP_DETACH, fragment));
        return this;
    }

    @Override
    public FragmentTransaction attach(Fragment fragment) {
        mOps.add(new Op(OP_ATTACH, fragment));
        return this;
    }

    /**
     * Neither the fragment nor the state is checked here. The library throws
     * IllegalArgumentException when the fragment is attached to a different FragmentManager or
     * when the state is DESTROYED.
     */
    @Override
    public FragmentTransaction setMaxLifecycle(Fragment fragment, Lifecycle.State state) {
        Op op = new Op(OP_SET_MAX_LIFECYCLE, fragment);
        op.newMax = state;
        mOps.add(op);
        return this;
    }

    private void checkNotCommitted() {
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
    }

    @Override
    public int commit() {
        checkNotCommitted();
        mIndex = mManager.scheduleCommit(this, false);
        return mIndex;
    }

    @Override
    public int commitAllowingStateLoss() {
        checkNotCommitted();
        mIndex = mManager.scheduleCommit(this, true);
        return mIndex;
    }

    /**
     * Both commitNow variants run the record the same way, with no state-loss check and no refusal
     * of a back-stack transaction. In the library, commitNow throws IllegalStateException after
     * onSaveInstanceState and for a transaction added to the back stack.
     */
    @Override
    public void commitNow() {
        checkNotCommitted();
        mManager.commitNow(this);
    }

    @Override
    public void commitNowAllowingStateLoss() {
        checkNotCommitted();
        mManager.commitNow(this);
    }

    /** Replace ops become removes of the fragments in the container plus an add. */
    void executeOps() {
        ArrayList<Op> expanded = new ArrayList<>();
        for (Op op : mOps) {
            if (op.cmd == OP_REPLACE) {
                List<Fragment> inContainer = mManager.addedInContainer(op.fragment.mContainerId);
                boolean alreadyAdded = false;
                for (Fragment old : inContainer) {
                    if (old == op.fragment) {
                        alreadyAdded = true;
                    } else {
                        expanded.add(new Op(OP_REMOVE, old));
                    }
                }
                if (!alreadyAdded) expanded.add(new Op(OP_ADD, op.fragment));
            } else {
                expanded.add(op);
            }
        }
        mOps.clear();
        mOps.addAll(expanded);
        for (Op op : mOps) {
            Fragment f = op.fragment;
            switch (op.cmd) {
                case OP_ADD:
                    mManager.addFragment(f);
                    break;
                case OP_REMOVE:
                    mManager.removeFragment(f);
                    break;
                case OP_HIDE:
                    mManager.hideFragment(f);
                    break;
                case OP_SHOW:
                    mManager.showFragment(f);
                    break;
                case OP_DETACH:
                    mManager.detachFragment(f);
                    break;
                case OP_ATTACH:
                    mManager.attachFragment(f);
                    break;
                case OP_SET_MAX_LIFECYCLE:
                    op.oldMax = f.mMaxState;
                    f.mMaxState = op.newMax;
                    break;
                default:
                    break;
            }
        }
        for (Runnable r : mCommitRunnables) r.run();
    }

    void executePop() {
        for (int i = mOps.size() - 1; i >= 0; i--) {
            Op op = mOps.get(i);
            Fragment f = op.fragment;
            switch (op.cmd) {
                case OP_ADD:
                    mManager.removeFragment(f);
                    break;
                case OP_REMOVE:
                    mManager.addFragment(f);
                    break;
                case OP_HIDE:
                    mManager.showFragment(f);
                    break;
                case OP_SHOW:
                    mManager.hideFragment(f);
                    break;
                case OP_DETACH:
                    mManager.attachFragment(f);
                    break;
                case OP_ATTACH:
                    mManager.detachFragment(f);
                    break;
                case OP_SET_MAX_LIFECYCLE:
                    f.mMaxState = op.oldMax;
                    break;
                default:
                    break;
            }
        }
    }
}
