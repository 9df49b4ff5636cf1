/*
 * Wraps one Animator that each subclass creates in its init block, and forwards start, pause,
 * resume, cancel and end to it. The with-methods store callbacks that subclass listeners run when
 * the animation starts or ends, and they return this so calls can be chained.
 */
package com.jalvetec.laihuabase.creative.effect

import android.animation.Animator

import com.jalvetec.laihuabase.constants.ValueOf

abstract class BaseAnimation() {
    protected var startRunnable: Runnable? = null
    protected var endRunnable: Runnable? = null
    protected var pauseRunnable: Runnable? = null
    protected var resumeRunnable: Runnable? = null
    /**
     * These getters and the control methods all use !!, so they throw if the subclass has not yet
     * assigned animator.
     */
    val isRunning get() = animator!!.isRunning
    val isStarted get() = animator!!.isStarted
    val isPaused get() = animator!!.isPaused
    protected val tag: String = this.javaClass.simpleName
    var animator: Animator? = null
        protected set
    var duration: Float = ValueOf.TemplateDefault.enterAnimationTime
        set(duration) {
            // The stored value is multiplied by 100 and passed as milliseconds, so 1.5 gives 150
            // ms. Setting it before animator exists throws.
            animator!!.setDuration((duration * 100).toLong())
            field = duration
        }
    // 进场或出场动画类型
    var animatorType = ValueOf.ElementsAniType.TypeIn
        protected set

    fun start() = animator!!.start()

    fun pause() = animator!!.pause()

    fun resume() = animator!!.resume()

    fun cancel() = animator!!.cancel()

    fun end() = animator!!.end()

    fun withEnd(runnable: Runnable): BaseAnimation {
        endRunnable = runnable
        return this
    }

    fun withStart(runnable: Runnable): BaseAnimation {
        startRunnable = runnable
        return this
    }

    fun withPause(runnable: Runnable): BaseAnimation {
        pauseRunnable = runnable
        return this
    }

    fun withResume(runnable: Runnable): BaseAnimation {
        resumeRunnable = runnable
        return this
    }
}
