// Stand-in for the TikTok/Douyin open SDK's API.
package com.bytedance.sdk.open.aweme.api;

import com.bytedance.sdk.open.aweme.share.Share;

public interface TiktokOpenApi {
    /** Returns whether the request was handed to the app. */
    boolean share(Share.Request request);
}
