// Stand-in for androidx.core.content.ContentResolverCompat: query with an optional cancellation
// signal (an android.os.CancellationSignal or androidx.core.os.CancellationSignal).
package androidx.core.content;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public final class ContentResolverCompat {
    private ContentResolverCompat() {
    }

    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder, Object cancellationSignal) {
        android.os.CancellationSignal signal = null;
        if (cancellationSignal instanceof android.os.CancellationSignal) {
            signal = (android.os.CancellationSignal) cancellationSignal;
        } else if (cancellationSignal instanceof androidx.core.os.CancellationSignal) {
            signal = (android.os.CancellationSignal) ((androidx.core.os.CancellationSignal) cancellationSignal).getCancellationSignalObject();
        }
        // A cancelled query throws the platform OperationCanceledException here, while the library
        // rethrows it as androidx.core.os.OperationCanceledException.
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder, signal);
    }
}
