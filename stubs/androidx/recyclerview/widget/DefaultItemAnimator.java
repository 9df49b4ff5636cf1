// Stand-in for androidx.recyclerview.widget.DefaultItemAnimator: the RecyclerView's default
// animator object (items change in place, without animation).
package androidx.recyclerview.widget;

public class DefaultItemAnimator extends SimpleItemAnimator {
}
