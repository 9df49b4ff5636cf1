/*
 * Keeps a top-gravity toast on screen for a timed span by calling Toast.show on every frame of a
 * ValueAnimator, and hides it when the animator ends or is cancelled. The subclass supplies the
 * view through getToastView, which the constructor reads once. show runs the animator for five
 * seconds, showUnlimited stretches its duration to an hour first, and closeEngine ends it early,
 * which takes the hide path.
 */
package com.jalvetec.laihuabase.widget.toast

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Toast

import com.jalvetec.framework.inject.Injection

import java.lang.reflect.Field

abstract class BaseGlobalToast{

    private val mToast = Toast(Injection.getAppInject().application)
    private val DEF_DURATION = 5
    private val mTimeEngine:ValueAnimator
    var isUnlimited = false

    abstract fun getToastView():View

    init {
        mToast.setGravity(Gravity.TOP, 0, 0)
        mToast.duration = Toast.LENGTH_SHORT
        mToast.view = getToastView()
        // DEF_DURATION of 5 gives 5 * 1000 = 5000 ms; the 0 to 1 values are never read, only the
        // update callbacks matter.
        mTimeEngine = ValueAnimator.ofInt(0, 1).setDuration((DEF_DURATION * 1000).toLong())
        mTimeEngine.interpolator = LinearInterpolator()
        mTimeEngine.addUpdateListener(object:ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(animation: ValueAnimator) {
                // Re-showing on each frame keeps a LENGTH_SHORT toast visible for the whole
                // animator duration.
                showInternal()
            }
        })
        // End and cancel both route to hide, so the toast is removed and isUnlimited cleared
        // however the animator stops.
        mTimeEngine.addListener(object :AnimatorListenerAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                hide()
            }
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                hide()
            }
        })
        // Overwrite the window flags of the toast's internal layout params via reflection
        try {
            val mTNField: Field = mToast.javaClass.getDeclaredField("mTN")
            mTNField.isAccessible = true
            val mTN: Any = mTNField.get(mToast)
            val mParamsField: Field = mTN.javaClass.getDeclaredField("mParams")
            mParamsField.isAccessible = true
            val params: Any = mParamsField.get(mTN)
            val flagsField: Field = params.javaClass.getDeclaredField("flags")
            flagsField.set(params, 67109000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun show(){
        // A running animator is left untouched, so repeated calls neither restart nor extend the
        // current span.
        if(mTimeEngine.isRunning){
            return
        }
        mTimeEngine.end()
        mTimeEngine.start()
    }

    fun showUnlimited(){
        // 1000 * 3600 = 3,600,000 ms, one hour; it is set before the running check, so it stays in
        // effect for later starts too.
        mTimeEngine.duration = (1000 * 3600).toLong()
        if(mTimeEngine.isRunning){
            return
        }
        mTimeEngine.end()
        mTimeEngine.start()
    }

    private fun showInternal(){
        val view = mToast.view
        // hide leaves the view GONE, so visibility is restored before each show.
        view.visibility = View.VISIBLE
        mToast.show()
    }

    private fun hide(){
        isUnlimited = false
        val view = mToast.view
        view.visibility = View.GONE
        mToast.cancel()
    }

    fun closeEngine(){
        isUnlimited = false
        // Ending the animator fires onAnimationEnd, which calls hide.
        mTimeEngine.end()
    }
}
