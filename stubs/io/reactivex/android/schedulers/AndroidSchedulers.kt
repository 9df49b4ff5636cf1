// Stand-in for RxAndroid 2's AndroidSchedulers: schedulers that run work on a Looper's thread.
package io.reactivex.android.schedulers

import android.os.Handler
import android.os.Looper
import android.os.Message
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.TimeUnit

object AndroidSchedulers {
    private val MAIN_THREAD: Scheduler by lazy { HandlerScheduler(Handler(Looper.getMainLooper())) }

    /**
     * Bypasses RxAndroidPlugins: the library passes this scheduler through initMainThreadScheduler
     * and onMainThreadScheduler, so hooks set there have no effect here.
     */
    @JvmStatic
    fun mainThread(): Scheduler = MAIN_THREAD

    @JvmStatic
    fun from(looper: Looper?): Scheduler {
        // A null looper throws IllegalArgumentException here, while the library throws
        // NullPointerException with the same message.
        requireNotNull(looper) { "looper == null" }
        return HandlerScheduler(Handler(looper))
    }
}

/** Posts each task to the handler; a disposed task is removed from the queue. */
internal class HandlerScheduler(private val handler: Handler) : Scheduler() {

    override fun scheduleDirect(run: Runnable, delay: Long, unit: TimeUnit): Disposable {
        val scheduled = ScheduledRunnable(handler, RxJavaPlugins.onSchedule(run))
        handler.postDelayed(scheduled, Math.max(0L, unit.toMillis(delay)))
        return scheduled
    }

    override fun createWorker(): Worker = HandlerWorker(handler)

    private class HandlerWorker(private val handler: Handler) : Worker() {
        @Volatile
        private var disposed = false

        override fun schedule(run: Runnable, delay: Long, unit: TimeUnit): Disposable {
            if (disposed) return Disposables.disposed()
            val scheduled = ScheduledRunnable(handler, RxJavaPlugins.onSchedule(run))
            val message = Message.obtain(handler, scheduled)
            // The worker is the token, so dispose() can drop all of its pending tasks at once.
            message.obj = this
            handler.sendMessageDelayed(message, Math.max(0L, unit.toMillis(delay)))
            if (disposed) {
                handler.removeCallbacks(scheduled)
                return Disposables.disposed()
            }
            return scheduled
        }

        override fun dispose() {
            disposed = true
            handler.removeCallbacksAndMessages(this)
        }

        override fun isDisposed(): Boolean = disposed
    }

    private class ScheduledRunnable(private val handler: Handler, private val delegate: Runnable) : Runnable, Disposable {
        @Volatile
        private var disposed = false

        override fun run() {
            try {
                delegate.run()
            } catch (t: Throwable) {
                RxJavaPlugins.onError(t)
            }
        }

        override fun dispose() {
            handler.removeCallbacks(this)
            disposed = true
        }

        override fun isDisposed(): Boolean = disposed
    }
}
