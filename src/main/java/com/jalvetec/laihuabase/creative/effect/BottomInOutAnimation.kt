package com.jalvetec.laihuabase.creative.effect

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.RectF

import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.creative.base.CreativeBaseView

class BottomInOutAnimation(
    private val baseView: CreativeBaseView,
    private val mRectf: RectF
) : BaseAnimation() {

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
                translationY = (animation as ObjectAnimator).animatedValue as Float * -1f //动画取消的时候复位操作
            }
        }

        override fun onAnimationRepeat(animation: Animator) {}
    }

    private val start: Float
    private val end: Float

    init {
        baseView.type = CreativeBaseView.Type.TRANSLATIONAL
        // Because height is bottom minus top, this works out to screen height minus top. For
        // example, screen 1920 and top 200 give 1720, which then animates down to 0.
        start = ViewUtils.getScreenHeight() - (mRectf.bottom - mRectf.height())
        end = 0f
        // On each frame, ObjectAnimator calls the view's setter for this property name through
        // reflection.
        animator = ObjectAnimator.ofFloat(baseView, "translationalAnimationY", start, end)
        animator?.addListener(listener)
    }

}
