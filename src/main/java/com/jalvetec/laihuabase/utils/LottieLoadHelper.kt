/*
 * Plays a named Lottie animation once on a view, swapping in caller-supplied bitmaps when playback
 * starts and hiding the view afterwards. The listener is registered before playAnimation so it
 * sees the start. On end or cancel it hides the view, removes itself and recycles every supplied
 * bitmap, so callers must not reuse those bitmaps after playback.
 */
package com.jalvetec.laihuabase.utils

import android.animation.Animator
import android.graphics.Bitmap
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.creative.base.JalvetecLottieView

class LottieLoadHelper {
    companion object{
        fun loadLottie(view: JalvetecLottieView, lottieName: String,resArr: ArrayList<Pair<String, Bitmap>>?){

            view.setAnimation(lottieName)
            // A repeat count of 0 means the animation plays exactly once.
            view.repeatCount = 0

            view.setVisible(true)

            view.addAnimatorListener(object :Animator.AnimatorListener{
                override fun onAnimationStart(animation: Animator?) {
                    resArr?.forEach {
                        view.updateBitmap(it.first,it.second)
                    }
                }
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    view.setVisible(false)
                    release()
                }

                override fun onAnimationCancel(animation: Animator?) {
                    view.setVisible(false)
                    release()
                }

                // Removing the listener stops it from firing again on later plays of the same
                // view.
                private fun release(){
                    view.removeAnimatorListener(this)
                    resArr?.forEach {
                        ImageUtils.recycle(it.second)
                    }
                }

            })

            view.playAnimation()
        }
    }
}
