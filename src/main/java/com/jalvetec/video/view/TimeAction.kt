package com.jalvetec.video.view

/**
 * An RxJava Action whose run does nothing, usable as an empty completion callback.
 */
internal object TimeAction : io.reactivex.functions.Action{
    override fun run() {

    }
}
