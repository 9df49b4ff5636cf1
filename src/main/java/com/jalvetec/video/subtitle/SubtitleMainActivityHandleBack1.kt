/*
 * Cancel action of the discard dialog, which leaves the screen open.
 */
package com.jalvetec.video.subtitle

internal object SubtitleMainActivityHandleBack1: Function0<Unit> {
    override fun invoke() {
        //do nothing
    }
}
