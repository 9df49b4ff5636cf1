// Stand-in for the SensorsData analytics SDK. Plain: events are dropped; only the ids it hands out
// are kept for this process.
package com.sensorsdata.analytics.android.sdk;

import org.json.JSONObject;

import java.util.UUID;

public final class SensorsDataAPI {
    private static final SensorsDataAPI INSTANCE = new SensorsDataAPI();

    private final String anonymousId = UUID.randomUUID().toString();
    private String loginId;

    private SensorsDataAPI() {
    }

    public static SensorsDataAPI sharedInstance() {
        return INSTANCE;
    }

    public String getAnonymousId() {
        return anonymousId;
    }

    /** The login id once set, otherwise the anonymous id. */
    public String getDistinctId() {
        return loginId != null ? loginId : anonymousId;
    }

    public void track(String eventName, JSONObject properties) {
    }

    public void trackInstallation(String eventName, JSONObject properties) {
    }

    public void profileSet(JSONObject properties) {
    }

    public void unregisterSuperProperty(String key) {
    }
}
