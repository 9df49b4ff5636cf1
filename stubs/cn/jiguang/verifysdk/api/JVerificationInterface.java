// Stand-in for JiGuang JVerification (one-click phone login). Plain: one-click login is never
// available here, so callers fall back to their other sign-in ways.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class JVerificationInterface {
    /** Result code the SDK gives when the one-click login cannot be used. */
    public static final int CODE_NOT_AVAILABLE = 6001;

    private JVerificationInterface() {
    }

    public static boolean checkVerifyEnable(Context context) {
        return false;
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig config) {
    }

    public static void loginAuth(Context context, LoginSettings settings, final VerifyListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(CODE_NOT_AVAILABLE, null, null);
            }
        });
    }
}
