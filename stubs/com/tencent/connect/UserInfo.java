// Stand-in for Tencent QQ connect's UserInfo. Plain: it holds nothing.
package com.tencent.connect;

import android.content.Context;

public class UserInfo {
    public UserInfo(Context context, Object token) {
    }
}
