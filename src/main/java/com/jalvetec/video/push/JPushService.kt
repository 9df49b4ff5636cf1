/*
 * Declares a JPush common service subclass with no added behavior.
 */
package com.jalvetec.video.push

import cn.jpush.android.service.JCommonService

class JPushService : JCommonService()
