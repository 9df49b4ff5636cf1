// Stand-in for the TikTok/Douyin open SDK's factory. Plain: the app is never installed here, so a
// share is not delivered.
package com.bytedance.sdk.open.aweme;

import android.app.Activity;

import com.bytedance.sdk.open.aweme.api.TiktokOpenApi;
import com.bytedance.sdk.open.aweme.share.Share;

public final class TikTokOpenApiFactory {
    private TikTokOpenApiFactory() {
    }

    public static TiktokOpenApi create(Activity activity, int targetApp) {
        return new TiktokOpenApi() {
            @Override
            public boolean share(Share.Request request) {
                return false;
            }
        };
    }
}
