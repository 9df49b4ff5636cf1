package com.jalvetec.laihuabase.creative.base

import android.content.Context
import android.util.AttributeSet
import com.airbnb.lottie.LottieAnimationView

/**
 * The app's lottie view (loading dialog, splash): a LottieAnimationView that stops its
 * animation when it leaves the window, so a dismissed dialog doesn't keep animating.
 */
class JalvetecLottieView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LottieAnimationView(context, attrs, defStyleAttr) {

    override fun onDetachedFromWindow() {
        if (isAnimating) cancelAnimation()
        super.onDetachedFromWindow()
    }
}
