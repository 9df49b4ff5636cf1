// Stand-in for ByteDance AppLog's predefined events. Plain: events are dropped.
package com.ss.android.common.lib;

public final class EventUtils {
    private EventUtils() {
    }

    public static void setRegister(String method, boolean isSuccess) {
    }

    public static void setPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                   String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
    }
}
