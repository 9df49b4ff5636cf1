/*
 * Holds one RenderManager per instance and initializes it with the context and two empty strings.
 */
package com.video.effect

import android.content.Context

import com.bytedance.labcv.effectsdk.RenderManager

class EffectUtils(val context: Context) {

    private val mRenderManger = RenderManager()

    fun init() {
        mRenderManger.init(context, "", "")
    }
}
