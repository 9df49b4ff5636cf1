// Stand-in for androidx.core.os.CancellationSignal: wraps the platform CancellationSignal.
package androidx.core.os;

public final class CancellationSignal {
    private final android.os.CancellationSignal mSignal = new android.os.CancellationSignal();

    public Object getCancellationSignalObject() {
        return mSignal;
    }
}
