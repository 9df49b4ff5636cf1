/*
 * First upload-manager callback, which takes an Int and does nothing.
 */
package com.jalvetec.video.subtitle

internal object SubtitleMainActivityInitUploadManger1: Function1<Int, Unit> {
    override fun invoke(value: Int) {
        //do nothing
    }
}
