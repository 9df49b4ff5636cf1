// Part of the androidx.constraintlayout stand-in: reads the app:... constraint attributes. Their
// resource ids are looked up by name in the app's resources (declared in res/values/attrs_androidx.xml).
package androidx.constraintlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class ConstraintAttrs {
    private static final Map<String, int[]> sIds = new HashMap<>();

    private final TypedArray mArray;
    private final Map<String, Integer> mIndex = new HashMap<>();

    private ConstraintAttrs(TypedArray array, String[] names, int[] sortedIds, int[] nameToId) {
        mArray = array;
        for (int i = 0; i < names.length; i++) {
            if (nameToId[i] == 0) continue;
            mIndex.put(names[i], Arrays.binarySearch(sortedIds, nameToId[i]));
        }
    }

    /**
     * Unlike the library, which reads these attributes through its own compiled styleable arrays,
     * an attribute name the app's resources don't declare gets id 0 here and is dropped, so has()
     * is false for it and every getter returns its default.
     */
    static ConstraintAttrs obtain(Context context, AttributeSet attrs, String... names) {
        if (attrs == null) return null;
        String key = context.getPackageName() + "|" + String.join(",", names);
        int[] nameToId;
        synchronized (sIds) {
            nameToId = sIds.get(key);
            if (nameToId == null) {
                nameToId = new int[names.length];
                for (int i = 0; i < names.length; i++) {
                    nameToId[i] = context.getResources().getIdentifier(names[i], "attr", context.getPackageName());
                }
                sIds.put(key, nameToId);
            }
        }
        int n = 0;
        for (int id : nameToId) if (id != 0) n++;
        int[] sorted = new int[n];
        int k = 0;
        for (int id : nameToId) if (id != 0) sorted[k++] = id;
        Arrays.sort(sorted);
        TypedArray a = context.obtainStyledAttributes(attrs, sorted);
        return new ConstraintAttrs(a, names, sorted, nameToId);
    }

    private int idx(String name) {
        Integer i = mIndex.get(name);
        return i == null || i < 0 || !mArray.hasValue(i) ? -1 : i;
    }

    boolean has(String name) {
        return idx(name) >= 0;
    }

    /** A reference to a view id, or 0 for the "parent" enum value. */
    int getAnchor(String name, int def) {
        int i = idx(name);
        if (i < 0) return def;
        int id = mArray.getResourceId(i, 0);
        if (id != 0) return id;
        TypedValue tv = mArray.peekValue(i);
        if (tv != null && tv.type >= TypedValue.TYPE_FIRST_INT && tv.type <= TypedValue.TYPE_LAST_INT) return tv.data;
        return def;
    }

    int getDimension(String name, int def) {
        int i = idx(name);
        if (i < 0) return def;
        TypedValue tv = mArray.peekValue(i);
        if (tv != null && tv.type >= TypedValue.TYPE_FIRST_INT && tv.type <= TypedValue.TYPE_LAST_INT) return tv.data;
        return mArray.getDimensionPixelSize(i, def);
    }

    float getFloat(String name, float def) {
        int i = idx(name);
        return i < 0 ? def : mArray.getFloat(i, def);
    }

    int getInt(String name, int def) {
        int i = idx(name);
        return i < 0 ? def : mArray.getInt(i, def);
    }

    boolean getBoolean(String name, boolean def) {
        int i = idx(name);
        return i < 0 ? def : mArray.getBoolean(i, def);
    }

    String getString(String name) {
        int i = idx(name);
        return i < 0 ? null : mArray.getString(i);
    }

    void recycle() {
        mArray.recycle();
    }
}
