package com.jalvetec.laihuabase.rxbus2

/**
 * Marks a method of a registered object as an RxBus receiver.
 *
 * With a code (>= 0) the method receives `send(code)` (no parameter) or `send(code, obj)` (one
 * parameter). Without a code it receives every `post(obj)` whose obj fits its single parameter.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscribe(
    val code: Int = -1,
    val threadMode: ThreadMode = ThreadMode.CURRENT_THREAD
)
