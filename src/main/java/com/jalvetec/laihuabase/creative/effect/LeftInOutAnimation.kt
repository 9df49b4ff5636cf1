package com.jalvetec.laihuabase.creative.effect

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.RectF

import com.jalvetec.laihuabase.creative.base.CreativeBaseView

class LeftInOutAnimation(
    private val baseView: CreativeBaseView,
    private val mRectf: RectF
) : BaseAnimation() {


    private var end: Float = 0f

    /**
     * The callbacks are read when each event fires, so withStart and withEnd still take effect if
     * called after construction but before start.
     */
    var listener: Animator.AnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            baseView.type = CreativeBaseView.Type.TRANSLATIONAL
            startRunnable?.run()
        }

        override fun onAnimationEnd(animation: Animator) {
            baseView.type = CreativeBaseView.Type.SHOW
            endRunnable?.run()
        }

        override fun onAnimationCancel(animation: Animator) {
            baseView.apply {
                translationX = mRectf.left * 1f
                translationY = mRectf.top * 1f
                translationX = (animation as ObjectAnimator).animatedValue as Float * -1f
            }
        }

        override fun onAnimationRepeat(animation: Animator) {}
    }

    private val start: Float

    init {
        // For example, right 300 gives a start of -300, which then moves to 0.
        start = -mRectf.right
        animator = ObjectAnimator.ofFloat(baseView, "translationalAnimationX", start, 0f)
        animator?.addListener(listener)
    }

}
