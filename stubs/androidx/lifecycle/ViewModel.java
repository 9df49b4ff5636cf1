// Stand-in for androidx.lifecycle.ViewModel (lifecycle-viewmodel): data holder kept per
// ViewModelStore; onCleared runs when the store is cleared.
package androidx.lifecycle;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

public abstract class ViewModel {
    private final Map<String, Object> bagOfTags = new HashMap<>();
    private volatile boolean cleared = false;

    protected void onCleared() {
    }

    final void clear() {
        cleared = true;
        synchronized (bagOfTags) {
            for (Object value : bagOfTags.values()) {
                if (value instanceof Closeable) {
                    try {
                        ((Closeable) value).close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        onCleared();
    }

    public boolean isCleared() {
        return cleared;
    }

    @SuppressWarnings("unchecked")
    public <T> T setTagIfAbsent(String key, T newValue) {
        synchronized (bagOfTags) {
            Object previous = bagOfTags.get(key);
            if (previous == null) {
                bagOfTags.put(key, newValue);
                return newValue;
            }
            return (T) previous;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getTag(String key) {
        synchronized (bagOfTags) {
            return (T) bagOfTags.get(key);
        }
    }
}
