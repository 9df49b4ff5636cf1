package com.jalvetec.laihuabase.rxbus2

/**
 * Thread on which a @Subscribe method receives its events.
 */
enum class ThreadMode {
    /** The thread that called send / post, synchronously. */
    CURRENT_THREAD,

    /** The Android main thread. */
    MAIN,

    /** A new thread for each event. */
    NEW_THREAD,

    /** The io pool. */
    IO,

    /** The computation pool. */
    COMPUTATION
}
