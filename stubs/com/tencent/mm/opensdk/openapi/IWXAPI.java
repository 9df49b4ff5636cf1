// Stand-in for the WeChat open SDK's API.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    /** Hands an intent sent by WeChat to the handler; returns false when it is not one. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
