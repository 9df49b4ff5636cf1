package com.jalvetec.video.view

/**
 * An RxJava error consumer that prints the stack trace of any non-null Throwable.
 */
internal object TimeErrorConsumer : io.reactivex.functions.Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        t?.printStackTrace()
    }
}
