/*
 * Lists the rewardable tasks; each carries the days its completion adds.
 */
package com.jalvetec.video.share

enum class PrivilegeKey(val maxDay: Int) {
    /**
     * 市场评论
     */
    MARKET_SCORE(3),
    /**
     * 分享作品
     */
    SHARE_WORKS(3),
    /**
     * 分享APP
     */
    SHARE_APP(3)
}
