// Stand-in for androidx.localbroadcastmanager.content.LocalBroadcastManager: in-process broadcasts
// matched by IntentFilter and delivered on the main thread (or at once with sendBroadcastSync).
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
    private static final Object sLock = new Object();
    private static LocalBroadcastManager sInstance;

    private static final class ReceiverRecord {
        final IntentFilter filter;
        final BroadcastReceiver receiver;
        boolean dead;

        ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private final Context mAppContext;
    private final Map<BroadcastReceiver, List<ReceiverRecord>> mReceivers = new HashMap<>();
    private final Map<String, List<ReceiverRecord>> mActions = new HashMap<>();
    private final Handler mHandler;

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) sInstance = new LocalBroadcastManager(context.getApplicationContext());
            return sInstance;
        }
    }

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            ReceiverRecord entry = new ReceiverRecord(filter, receiver);
            List<ReceiverRecord> filters = mReceivers.get(receiver);
            if (filters == null) {
                filters = new ArrayList<>(1);
                mReceivers.put(receiver, filters);
            }
            filters.add(entry);
            for (int i = 0; i < filter.countActions(); i++) {
                String action = filter.getAction(i);
                List<ReceiverRecord> entries = mActions.get(action);
                if (entries == null) {
                    entries = new ArrayList<>(1);
                    mActions.put(action, entries);
                }
                entries.add(entry);
            }
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            List<ReceiverRecord> filters = mReceivers.remove(receiver);
            if (filters == null) return;
            for (ReceiverRecord filter : filters) {
                filter.dead = true;
                for (int j = 0; j < filter.filter.countActions(); j++) {
                    String action = filter.filter.getAction(j);
                    List<ReceiverRecord> receivers = mActions.get(action);
                    if (receivers != null) {
                        receivers.removeIf(r -> r.receiver == receiver);
                        if (receivers.isEmpty()) mActions.remove(action);
                    }
                }
            }
        }
    }

    private List<ReceiverRecord> matching(Intent intent) {
        List<ReceiverRecord> out = new ArrayList<>();
        synchronized (mReceivers) {
            String action = intent.getAction();
            List<ReceiverRecord> entries = action != null ? mActions.get(action) : null;
            if (entries == null) return out;
            String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
            for (ReceiverRecord r : entries) {
                int match = r.filter.match(action, type, intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager");
                if (match >= 0) out.add(r);
            }
        }
        return out;
    }

    public boolean sendBroadcast(Intent intent) {
        // This stub queues a copy, so changes the caller makes to the intent after sending are not
        // seen by receivers, while the library queues the caller's own Intent object.
        final Intent copy = new Intent(intent);
        final List<ReceiverRecord> receivers = matching(copy);
        if (receivers.isEmpty()) return false;
        mHandler.post(() -> deliver(copy, receivers));
        return true;
    }

    private void deliver(Intent intent, List<ReceiverRecord> receivers) {
        for (ReceiverRecord r : receivers) {
            if (!r.dead) r.receiver.onReceive(mAppContext, intent);
        }
    }
}
