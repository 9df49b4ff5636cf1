/*
 * An RxJava error consumer that prints the stack trace of any non-null Throwable.
 */
package com.jalvetec.video.view

import io.reactivex.functions.Consumer

internal object StartErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        t?.printStackTrace()
    }
}
