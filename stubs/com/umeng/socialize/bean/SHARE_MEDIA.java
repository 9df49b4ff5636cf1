// Stand-in for UMeng social's platform list.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, WEIXIN_FAVORITE, SINA, WHATSAPP, TUMBLR, DOUYIN, MORE
}
