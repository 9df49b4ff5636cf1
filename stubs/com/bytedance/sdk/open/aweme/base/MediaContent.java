// Stand-in for the TikTok/Douyin open SDK's media object base.
package com.bytedance.sdk.open.aweme.base;

public abstract class MediaContent {
}
