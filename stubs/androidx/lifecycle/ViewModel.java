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
}
