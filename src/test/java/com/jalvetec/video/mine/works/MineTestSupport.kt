package com.jalvetec.video.mine.works

import android.os.Looper
import io.reactivex.Single
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (results of the app's schedule() arrive on it). */
fun waitUntil(timeoutMs: Long = 30000, why: () -> String = { "" }, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > end) fail("timed out " + why())
        Thread.sleep(10)
    }
}

/** Subscribes like the app does and waits for the value delivered on the main thread. */
fun <T : Any> Single<T>.await(): T {
    var value: T? = null
    var error: Throwable? = null
    subscribe({ value = it }, { error = it })
    waitUntil { value != null || error != null }
    error?.let { throw it }
    return value!!
}

/** A fresh account, logged in through the app's own AccountViewModel (as LoginPasswordFragment does). */
fun loginAsUser() {
    com.jalvetec.business.http.TestBackend.start()
    val (phone, password) = com.jalvetec.business.http.TestBackend.newAccount()
    val vm = com.jalvetec.video.vm.Injection.provideViewModelFactory()
        .create(com.jalvetec.video.account.vm.AccountViewModel::class.java)
    vm.requestLogin(phone, password)
    waitUntil { vm.mLoginSuccessObserver.value == true }
}
