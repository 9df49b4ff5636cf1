/*
 * Shows a toast saying the video save failed, then prints the throwable's stack trace.
 */
package com.jalvetec.video.illustrate

import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.video.R

object IllustratePreviewActivitySaveVideoErrorHandler: (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        ToastUtils.show(R.string.mine_video_save_failed)
        it.printStackTrace()
    }

}
