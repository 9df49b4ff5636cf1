/*
 * Seek-completion action that does nothing when a seek ends.
 */
package com.jalvetec.video.subtitle

import io.reactivex.functions.Action

internal object IgnoreSeekComplete: Action {
    override fun run() {
        //do nothing
    }
}
