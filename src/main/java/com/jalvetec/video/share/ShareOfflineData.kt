/*
 * Offline event share data, adding an actId that starts as an empty string.
 */
package com.jalvetec.video.share

/**
 * @Description: 线下活动
 */

class ShareOfflineData : ShareData() {
    var actId : String = ""
}
