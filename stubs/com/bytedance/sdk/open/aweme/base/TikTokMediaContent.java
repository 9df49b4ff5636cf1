// Stand-in for the TikTok/Douyin open SDK's media content.
package com.bytedance.sdk.open.aweme.base;

public class TikTokMediaContent {
    public MediaContent mMediaObject;
}
