/*
 * Shows a still preview of a sprite: its renderer is prepared through RxJava on the io scheduler,
 * then on the main thread the sprite becomes current, a fit-and-centre matrix is computed and the
 * view redraws over a gray fill. The pending sprite is stored in the view tag when loading starts.
 * Detaching cancels the load and releases the renderer, and reattaching reloads the sprite from
 * the tag.
 */
package com.jalvetec.laihuabase.creative.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.android.laihuabase.R
import com.jalvetec.framework.utils.Utils
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TextSprite

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlin.math.min

/**
 * 元素缩略图
 */
class ElementThumbnailView : View {
    private var spriteRenderer: SpriteRenderer? = null
    var mSprite: Sprite? = null
    var drawableMatrix = Matrix()
    /**
     * Passed both to preLoad and to renderDrawable, so the thumbnail shows the frame at this point
     * of the sprite.
     */
    var drawableProgress = 0.5f

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        calDrawableMatrix()
    }

    private fun calDrawableMatrix() {
        drawableMatrix.reset()
        // With no sprite the matrix stays identity.
        val sprite = mSprite ?: return
        val bitmapWidth = sprite.localData.viewbox.width()
        val bitmapHeight = sprite.localData.viewbox.height()

        // Takes the smaller ratio so the whole viewbox fits, then centres it: a 200×100 view and a
        // 400×100 viewbox give scale 0.5, size 200×50, dx 0 and dy 25.
        val scale = min(width / bitmapWidth, height / bitmapHeight)
        val dx = (width - bitmapWidth * scale)
        val dy = (height - bitmapHeight * scale) / 2f
        drawableMatrix.postScale(scale, scale)
        drawableMatrix.postTranslate(dx / 2, dy)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mSprite?.let {
            //画底色
            canvas.drawColor(ContextCompat.getColor(Utils.getApplication(), R.color.colorGray))
            // renderDrawable applies the sprite's opacity itself, so full alpha is passed here.
            spriteRenderer?.renderDrawable(drawableProgress, drawableMatrix, 255, canvas, RenderType.Stay)
        }

    }

    private var disposable: Disposable? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reloads after a detach, which cleared mSprite and disposable but left the tag.
        val sprite = tag as? Sprite
        if (sprite != null && mSprite == null && disposable == null) {
            load(sprite)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        disposable?.dispose()
        disposable = null
        spriteRenderer?.release()
        spriteRenderer = null
        mSprite = null
    }

    fun setElement(sprite: Sprite) {
        // Skips reloading when the sprite is equal to the one already shown.
        if (mSprite != sprite) {
            load(sprite)
        }
    }

    private fun load(sprite: Sprite) {
        // Cancels an unfinished earlier load so its completion cannot overwrite this one.
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                disposable = null
            }
        }
        // updateRenderer runs on the calling thread; only the work of the Completable it returns
        // is moved to io.
        disposable = updateRenderer(sprite, drawableProgress)
            .subscribeOn(Schedulers.io())
            .doOnSubscribe {
                tag = sprite
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
                // Takes the sprite back from the tag set at subscription.
                mSprite = tag as Sprite
                calDrawableMatrix()
                invalidate()
            }, Consumer { it.printStackTrace() })
    }

    private fun updateRenderer(sprite: Sprite, progress: Float = 0f, staticMode: Boolean = true, callback: (() -> Unit)? = null): Completable {
        // Reuses the renderer only for the same non-text sprite; text sprites always get a fresh
        // renderer.
        if (spriteRenderer == null || sprite is TextSprite || mSprite != sprite) {
            spriteRenderer?.apply {
                release()
            }
            spriteRenderer = SpriteRenderer(sprite)
        }

        return spriteRenderer!!.run {
            updateInfo()
            preLoad(progress, staticMode)
        }
    }
}
