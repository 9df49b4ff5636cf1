package com.jalvetec.framework.utils

import androidx.annotation.StringRes

/**
 * Goes through the rate-limited path, so blank or rapid repeats are dropped.
 */
fun toastS(content: String) {
    ToastUtils.showLimited(content)
}

fun toastS(@StringRes idRes: Int) {
    ToastUtils.showLimited(idRes)
}

/** Receiver forms: `"text".toastS()`, `R.string.x.toastS()`; a null text shows nothing. */
@JvmName("toastSOf")
fun String?.toastS() {
    if (this != null) toastS(this)
}

@JvmName("toastSOf")
fun Int.toastS() = toastS(this)
