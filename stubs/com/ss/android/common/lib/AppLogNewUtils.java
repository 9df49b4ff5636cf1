// Stand-in for ByteDance AppLog (ad conversion analytics). Plain: events are dropped.
package com.ss.android.common.lib;

import org.json.JSONObject;

public final class AppLogNewUtils {
    private AppLogNewUtils() {
    }

    public static void onEventV3(String eventName, JSONObject params) {
    }
}
