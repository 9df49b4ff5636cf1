/*
 * An RxJava Action whose run does nothing, usable as an empty completion callback.
 */
package com.jalvetec.video.view

internal object InternalPreLoadFilterAction : io.reactivex.functions.Action{
    override fun run() {

    }
}
