package com.jalvetec.laihuabase.creative.effect

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.RectF

import com.jalvetec.laihuabase.creative.base.CreativeBaseView

class TopInOutAnimation(
        private val baseView: CreativeBaseView,
        private val mRectf: RectF
) : BaseAnimation() {


    /**
     * For example, bottom 400 starts at -400 and moves to 0.
     */
    private val start: Float = -mRectf.bottom
    private val end: Float = 0f
    private val listener: Animator.AnimatorListener

    init {
            listener = object : Animator.AnimatorListener {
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
                    // Unlike the other slides, cancel here also returns the view to SHOW.
                    baseView.type = CreativeBaseView.Type.SHOW
                    translationY = (animation as ObjectAnimator).animatedValue as Float * -1f
                }
            }

            override fun onAnimationRepeat(animation: Animator) {}
        }
        // start is already set here because property initializers run in declaration order before
        // this init block.
        animator = ObjectAnimator.ofFloat(baseView, "translationalAnimationY", start, 0f)
        animator?.addListener(listener)

    }

}
