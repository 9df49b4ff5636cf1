/*
 * Serves as an Rx error callback: any failure during audio extraction shows a short retry toast,
 * and the throwable itself is not inspected.
 */
package com.jalvetec.video.creation

import com.jalvetec.framework.utils.toastS
import io.reactivex.functions.Consumer

object AudioExtractErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        toastS("提取音频失败，请重试")
    }

}
