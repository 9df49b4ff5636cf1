/*
 * A plain Dialog that shows a Lottie animation in a full-size, transparent, undimmed window and
 * cannot be cancelled. All views are built in the constructor through initDialog. Each show() call
 * starts the animation.
 */
package com.jalvetec.laihuabase.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.android.laihuabase.R
import com.jalvetec.laihuabase.creative.base.JalvetecLottieView

class LoadingDialog : Dialog {

    private var mLottie: JalvetecLottieView? = null

    /**
     * A null context fails here with a NullPointerException.
     */
    constructor(context: Context?) : super(context!!) {
        initDialog(context!!)
    }

    constructor(context: Context, theme: Int) : super(context, theme) {
        initDialog(context)
    }

    private fun initDialog(ctx: Context) {
        val contentView = LayoutInflater.from(ctx).inflate(R.layout.dialog_loading, null)
        mLottie = contentView.findViewById(R.id.lottie)
        // Clearing the dim flag keeps the screen behind the dialog at full brightness.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER
        setContentView(contentView, params)
        setCancelable(false)
    }

    override fun show() {
        super.show()
        // mLottie comes from the layout in initDialog; if the lottie id is missing, this throws.
        mLottie!!.playAnimation()
    }

    override fun dismiss() {
        super.dismiss()
    }

    private fun checkIsFinish(): Boolean {
        // This is true only for an Activity that is finishing; any other context gives false.
        return if (context is Activity) (context as Activity).isFinishing else false
    }

    fun show(msgText: String) {
        show()
    }
}
