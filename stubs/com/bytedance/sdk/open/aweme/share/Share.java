// Stand-in for the TikTok/Douyin open SDK's share request.
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.TikTokMediaContent;

public final class Share {
    private Share() {
    }

    public static class Request {
        public TikTokMediaContent mMediaContent;
        public String mHashTag;
    }
}
