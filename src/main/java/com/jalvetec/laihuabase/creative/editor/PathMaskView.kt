/*
 * A full-size overlay for editing a sprite's path animation, built from the inflated path-edit
 * layout around a PathAnimView. Callers pass a MaterialScaleLayout, then call updateSprite to load
 * the sprite and show the overlay, and playAnim to play it. Every close goes through dismiss,
 * which reports true to the one stored callback.
 */
package com.jalvetec.laihuabase.creative.editor

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.laihuabase.R
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Sprite
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

/**
 * 添加路径动画的蒙版
 */
class PathMaskView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), PathAnimView.Listener {

    var maskView: View
    var pathAnimView: PathAnimView
    var onDismissListener: ((Boolean) -> Unit)? = null

    init {
        pathAnimView =
            LayoutInflater.from(context).inflate(R.layout.popup_material_path_edit_layout, this, true)
                .findViewById(R.id.pathView)
        maskView = findViewById<View>(R.id.ff_mask)!!

        // While the animation plays, a mask tap stops and resets it and leaves the overlay open;
        // only a tap while idle closes the overlay.
        maskView.setOnClickListener {

            //如果它正在播放动画，则是停止动画
            if (pathAnimView.isPlaying()) {
                pathAnimView.cancelAnim()
                pathAnimView.resetAnim(RenderType.Stay)
            } else {
                dismiss(true)
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        // Registered as the path view's listener, so its onDismiss request also closes this
        // overlay through dismiss(true).
        pathAnimView.addListener(this)
    }

    fun setScaleLayout(scaleLayout: MaterialScaleLayout) {
        pathAnimView.setScaleLayout(scaleLayout)
    }

    override fun onDismiss() {
        dismiss(true)
    }

    /**
     * 更新当前在舞台上编辑的元素
     */
    fun updateSprite(sprite: Sprite) {
        pathAnimView.setSprite(sprite)
        show()
    }

    /**
     * 播放动画
     */
    fun playAnim() {
        pathAnimView.playAnimation()
    }

    /**
     * 是否正在显示自己的身影
     */
    fun isShow(): Boolean {
        return visibility == View.VISIBLE
    }

    /**
     * 设置关闭时的回调，参数表示是否退出编辑
     */
    fun addDissmissListener(listener: ((Boolean) -> Unit)?) {
        onDismissListener = listener
    }

    /**
     * Hides before calling back, so a callback that checks isShow() sees false.
     */
    fun dismiss(isQuitEdit: Boolean) {
        visibility = GONE
        onDismissListener?.invoke(isQuitEdit)
    }

    fun addRotateListener(listener: PathAnimView.RotateListener) {
        pathAnimView.addRotateListener(listener)
    }

    fun show() {
        visibility = View.VISIBLE
    }

    /**
     * Also redraws the child path view, so invalidating the overlay refreshes the path too.
     */
    override fun invalidate() {
        super.invalidate()
        pathAnimView.invalidate()
    }

}
