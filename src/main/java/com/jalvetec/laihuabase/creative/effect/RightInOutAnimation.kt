package com.jalvetec.laihuabase.creative.effect

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.RectF

import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.creative.base.CreativeBaseView

class RightInOutAnimation(
        private val baseView: CreativeBaseView,
        private val mRectf: RectF
) : BaseAnimation() {
    private val TAG = RightInOutAnimation::class.java.simpleName

    var listener: Animator.AnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            baseView.type = CreativeBaseView.Type.TRANSLATIONAL
            // Editing is switched off when movement begins, and nothing in this class switches it
            // back on.
            baseView.isEdit = false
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
        // Since right minus width equals left, this is screen width minus left. For example,
        // screen 1080 and left 100 give 980.
        start = ViewUtils.getScreenWidth() - (mRectf.right - mRectf.width())
        animator = ObjectAnimator.ofFloat(baseView, "translationalAnimationX", start, 0f)
        animator?.addListener(listener)
    }

}
