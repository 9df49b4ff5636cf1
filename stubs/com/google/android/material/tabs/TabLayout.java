// Stand-in for Material's TabLayout: a scrolling row of text tabs with a line under the selected
// one. A tap selects a tab; setupWithViewPager keeps tabs and ViewPager pages in step (titles from
// the adapter's page titles).
package com.google.android.material.tabs;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends HorizontalScrollView {
    public static final int MODE_SCROLLABLE = 0;
    public static final int MODE_FIXED = 1;

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> selectedListeners = new ArrayList<>();
    private final SlidingTabStrip strip;
    private Tab selectedTab;
    private int normalTextColor = 0x99000000;
    private int selectedTextColor = Color.BLACK;
    private int indicatorColor = Color.BLACK;
    private int indicatorHeight;
    private int tabMode = MODE_FIXED;

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private DataSetObserver pagerAdapterObserver;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private OnTabSelectedListener viewPagerTabListener;

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        indicatorHeight = (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f);
        readAttributes(context, attrs);
        strip = new SlidingTabStrip(context);
        super.addView(strip, 0, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Colours given in the layout's app: attributes (literal colours or colour resources). */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        // Only attributes written on the tag itself are seen, so colours set through a style are
        // ignored. tabTextColor is one colour here, not a per-state list as in the library.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            Integer color = null;
            if ("tabSelectedTextColor".equals(name) || "tabTextColor".equals(name) || "tabIndicatorColor".equals(name)) {
                color = colorAt(context, attrs, i);
            }
            if (color == null) {
                if ("tabMode".equals(name)) {
                    String value = attrs.getAttributeValue(i);
                    tabMode = "scrollable".equals(value) || "0".equals(value) ? MODE_SCROLLABLE : MODE_FIXED;
                }
                continue;
            }
            if ("tabSelectedTextColor".equals(name)) selectedTextColor = color;
            else if ("tabTextColor".equals(name)) normalTextColor = color;
            else indicatorColor = color;
        }
    }

    private static Integer colorAt(Context context, AttributeSet attrs, int index) {
        try {
            int res = attrs.getAttributeResourceValue(index, 0);
            if (res != 0) return context.getColor(res);
            String value = attrs.getAttributeValue(index);
            if (value != null && value.startsWith("#")) return Color.parseColor(value);
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    // ---- tabs ----

    public Tab newTab() {
        Tab tab = new Tab();
        tab.parent = this;
        tab.view = new TabView(getContext(), tab);
        return tab;
    }

    public void addTab(Tab tab, boolean setSelected) {
        addTab(tab, tabs.size(), setSelected);
    }

    public void addTab(Tab tab, int position, boolean setSelected) {
        if (tab.parent != this) throw new IllegalArgumentException("Tab belongs to a different TabLayout.");
        tabs.add(position, tab);
        for (int i = 0; i < tabs.size(); i++) tabs.get(i).position = i;
        LinearLayout.LayoutParams lp = tabMode == MODE_FIXED
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        strip.addView(tab.view, position, lp);
        if (setSelected) selectTab(tab);
        else tab.view.update();
    }

    public void removeAllTabs() {
        strip.removeAllViews();
        for (Tab tab : tabs) tab.position = -1;
        tabs.clear();
        selectedTab = null;
    }

    public Tab getTabAt(int index) {
        return index < 0 || index >= tabs.size() ? null : tabs.get(index);
    }

    public void selectTab(Tab tab) {
        Tab current = selectedTab;
        if (current == tab) {
            if (current != null) {
                for (OnTabSelectedListener l : new ArrayList<>(selectedListeners)) l.onTabReselected(current);
            }
            return;
        }
        selectedTab = tab;
        for (Tab t : tabs) t.view.update();
        strip.invalidate();
        if (tab != null) scrollToTab(tab);
        if (current != null) {
            // Listeners run in the order they were added, while the library calls them from the
            // last added to the first.
            for (OnTabSelectedListener l : new ArrayList<>(selectedListeners)) l.onTabUnselected(current);
        }
        if (tab != null) {
            for (OnTabSelectedListener l : new ArrayList<>(selectedListeners)) l.onTabSelected(tab);
        }
    }

    private void scrollToTab(Tab tab) {
        View v = tab.view;
        if (v.getWidth() > 0) smoothScrollTo(Math.max(0, v.getLeft() + v.getWidth() / 2 - getWidth() / 2), 0);
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!selectedListeners.contains(listener)) selectedListeners.add(listener);
    }

    public void removeOnTabSelectedListener(OnTabSelectedListener listener) {
        selectedListeners.remove(listener);
    }

    // ---- ViewPager ----

    public void setupWithViewPager(ViewPager viewPager) {
        setupWithViewPager(viewPager, true);
    }

    public void setupWithViewPager(final ViewPager pager, boolean autoRefresh) {
        if (viewPager != null) {
            if (pageChangeListener != null) viewPager.removeOnPageChangeListener(pageChangeListener);
            if (pagerAdapter != null && pagerAdapterObserver != null) pagerAdapter.unregisterDataSetObserver(pagerAdapterObserver);
        }
        if (viewPagerTabListener != null) removeOnTabSelectedListener(viewPagerTabListener);
        viewPager = pager;
        pagerAdapter = null;
        if (pager == null) {
            removeAllTabs();
            return;
        }
        // Only page selection is followed. Unlike the library, the indicator and scroll do not
        // track the pager while it is dragged between pages.
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Tab tab = getTabAt(position);
                if (tab != null && tab != selectedTab) selectTab(tab);
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
        viewPagerTabListener = new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                if (pager.getCurrentItem() != tab.getPosition()) pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        };
        addOnTabSelectedListener(viewPagerTabListener);
        // The adapter is read once. If the pager later gets another adapter, the tabs stay with
        // the old one, whereas the library follows adapter changes.
        pagerAdapter = pager.getAdapter();
        if (pagerAdapter != null && autoRefresh) {
            pagerAdapterObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    populateFromPagerAdapter();
                }

                @Override
                public void onInvalidated() {
                    populateFromPagerAdapter();
                }
            };
            pagerAdapter.registerDataSetObserver(pagerAdapterObserver);
        }
        populateFromPagerAdapter();
    }

    private void populateFromPagerAdapter() {
        removeAllTabs();
        if (pagerAdapter == null) return;
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(newTab().setText(pagerAdapter.getPageTitle(i)), false);
        }
        if (viewPager != null && count > 0) {
            int current = viewPager.getCurrentItem();
            Tab tab = getTabAt(Math.max(0, Math.min(current, count - 1)));
            if (tab != null) selectTab(tab);
        }
    }

    // ---- types ----

    public interface BaseOnTabSelectedListener<T extends Tab> {
        void onTabSelected(T tab);

        void onTabUnselected(T tab);

        void onTabReselected(T tab);
    }

    public interface OnTabSelectedListener extends BaseOnTabSelectedListener<Tab> {
    }

    public static class Tab {
        TabLayout parent;
        TabView view;
        private CharSequence text;
        /**
         * Nothing here sets this field, so it stays null and each tab shows its text; the
         * library's Tab has setCustomView.
         */
        private View customView;
        int position = -1;

        public CharSequence getText() {
            return text;
        }

        public Tab setText(CharSequence text) {
            this.text = text;
            if (view != null) view.update();
            return this;
        }

        public int getPosition() {
            return position;
        }

        public boolean isSelected() {
            return parent != null && parent.selectedTab == this;
        }

        public void select() {
            if (parent == null) throw new IllegalArgumentException("Tab not attached to a TabLayout");
            parent.selectTab(this);
        }
    }

    /** One tab: its text, or its custom view. */
    final class TabView extends LinearLayout {
        private final Tab tab;
        private final TextView textView;

        TabView(Context context, Tab tab) {
            super(context);
            this.tab = tab;
            setGravity(Gravity.CENTER);
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density + 0.5f);
            setPadding(padding, 0, padding, 0);
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            // Tab text keeps its case and stays on one line, while the library's default tab text
            // is all caps and can wrap to two lines.
            textView.setSingleLine();
            addView(textView);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabView.this.tab.select();
                }
            });
        }

        void update() {
            View custom = tab.customView;
            if (custom != null && custom.getParent() != this) {
                if (custom.getParent() instanceof ViewGroup) ((ViewGroup) custom.getParent()).removeView(custom);
                removeAllViews();
                addView(custom);
            }
            boolean selected = tab.isSelected();
            setSelected(selected);
            if (custom == null) {
                textView.setText(tab.text);
                textView.setTextColor(selected ? selectedTextColor : normalTextColor);
            }
        }
    }

    /** The row of tabs; draws the indicator under the selected one. */
    final class SlidingTabStrip extends LinearLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SlidingTabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (selectedTab == null || selectedTab.view == null) return;
            View v = selectedTab.view;
            paint.setColor(indicatorColor);
            // The indicator jumps to the selected tab; the library animates it sliding between
            // tabs.
            canvas.drawRect(v.getLeft(), getHeight() - indicatorHeight, v.getRight(), getHeight(), paint);
        }
    }
}
