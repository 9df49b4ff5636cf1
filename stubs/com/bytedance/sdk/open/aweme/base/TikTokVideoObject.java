// Stand-in for the TikTok/Douyin open SDK's video object.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class TikTokVideoObject extends MediaContent {
    public ArrayList<String> mVideoPaths;
}
