/*
 * Cancel action of the non-VIP export dialog, so nothing is exported.
 */
package com.jalvetec.video.subtitle

internal object  SubtitleMainActivityOnClick11: Function0<Unit>{
    override fun invoke() {
        //do nothing
    }
}
