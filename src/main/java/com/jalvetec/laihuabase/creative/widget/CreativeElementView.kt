/*
 * Draws a stack of sprites, one SpriteRenderer per sprite, and drives one shared ValueAnimator
 * that plays one sprite's animation at a time. Callers add, reorder, hide and remove sprites by
 * localUUID. They also pass material URLs in to mark downloads, load resources or report source
 * changes. Each renderer is preloaded through RxJava before its new state is used for drawing.
 * Items that removeAllRender takes off the draw list stay in a cache keyed by localUUID so
 * addElement can reuse them. destroy ends the animation and releases every renderer in both
 * collections.
 */
package com.jalvetec.laihuabase.creative.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import com.jalvetec.framework.utils.function.findIndex
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderStatus
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import java.util.Collections

class CreativeElementView : View {
    companion object {
        /**
         * Per-sprite draw state: parentMatrix is concatenated before drawing, progress and
         * drawableProgress go to render with currentAnimType, and isVisible skips drawing. New
         * items start at 0.5, 0.5 and Self.
         */
        data class RENDER_ITEM(var spriteRender: SpriteRenderer, var parentMatrix: Matrix, var progress: Float,
                               var drawableProgress: Float, var currentAnimType: RenderType, var isVisible: Boolean = true)
    }

    /**
     * Items are drawn first to last, so a later item paints over an earlier one.
     */
    private var spriteRendererList = ArrayList<RENDER_ITEM>()
    /**
     * Keyed by localUUID. It holds each item built by addElement or preloadElement, including
     * those removeAllRender takes off the draw list, so re-adding a sprite reuses its renderer.
     */
    private val spriteRenderCache = HashMap<String, RENDER_ITEM>()
    /**
     * One animator serves the whole view and is created on the first playAnimation; because it is
     * lateinit, cancelAnim and isPlayingAnim check isInitialized first.
     */
    private lateinit var animator: ValueAnimator
    private val mDisposable = CompositeDisposable()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        spriteRendererList.forEach {
            // Saving and restoring around each item keeps its parentMatrix from stacking onto the
            // next item's matrix; hidden items still concat but draw nothing.
            canvas.save()
            canvas.concat(it.parentMatrix)
            if (it.isVisible) {
                it.spriteRender.render(it.progress, it.drawableProgress, it.currentAnimType, canvas)
            }
            canvas.restore()
        }
    }

    fun tryLoadMaterialRes(url: String) {
        spriteRendererList.forEach {
            // Every item whose material URL matches is loaded, so sprites that share a material
            // all get it; both callbacks request a redraw.
            if (it.spriteRender.getMaterialResourceUrl() == url) {
                JalvetecLogger.d("tryLoadMaterialRes $url")
                it.spriteRender.tryLoadResource({ invalidate() }, { invalidate() })
            }
        }
    }

    fun notifyStartDownMaterialRes(url: String) {
        spriteRendererList.forEach {
            // An item already in Drawing keeps its status, so a late download notice cannot send a
            // ready sprite back to Downloading.
            if (it.spriteRender.getMaterialResourceUrl() == url && it.spriteRender.getMaterialRenderStatus() != SpriteRenderStatus.Drawing) {
                it.spriteRender.setMaterialRenderStatus(SpriteRenderStatus.Downloading)
            }
        }
    }

    fun removeAllRender() {
        // Items are parked in the cache, not released, so a later addElement for the same sprite
        // picks up the same renderer and matrix.
        spriteRendererList.forEach {
            spriteRenderCache[it.spriteRender.sprite.localData.localUUID] = it
        }
        spriteRendererList.clear()
        invalidate()
    }

    fun getIndexFromSprite(sprite: Sprite): Int {
        // Matches by localUUID, so the index is the sprite's position in draw order.
        return spriteRendererList.findIndex { it.spriteRender.sprite.localData.localUUID == sprite.localData.localUUID }
    }

    fun removeRenderAtIndex(sprite: Sprite) {
        // The item is found by localUUID. Only the first match is removed, its renderer released
        // and its cache entry dropped, so re-adding the sprite builds a fresh renderer.
        spriteRendererList.firstOrNull { it.spriteRender.sprite.localData.localUUID == sprite.localData.localUUID }?.let {
            it.spriteRender.release()
            spriteRendererList.remove(it)
            spriteRenderCache.remove(sprite.localData.localUUID)
        }
        invalidate()
    }

    fun swapSpriteRender(fromPos: Int, toPos: Int) {
        // Swapping list positions swaps paint order; positions outside the list make
        // Collections.swap throw.
        Collections.swap(spriteRendererList, fromPos, toPos)
        invalidate()
    }

    fun addElement(sprite: Sprite, parentMatrix: Matrix = Matrix(), index: Int = -1, callback: (() -> Unit)? = null) {
        // A cached item is reused with its stored parentMatrix, and the parentMatrix argument is
        // then not applied.
        var item = if (spriteRenderCache.containsKey(sprite.localData.localUUID)) {
            spriteRenderCache[sprite.localData.localUUID]
        } else {
            val renderer = SpriteRenderer(sprite)
            val item = RENDER_ITEM(renderer, parentMatrix, 0.5f, 0.5f, RenderType.Self)
            spriteRenderCache[sprite.localData.localUUID] = item
            item
        }
        item?.let {
            // The preload starts before the item joins the list. Its completion redraws and then
            // runs callback, which does not run if the preload fails.
            preLoad(it.spriteRender, true, 0.5f) {
                invalidate()
                callback?.invoke()
            }
            // -1 appends to the top of the stack; any other index inserts there and shifts later
            // items up, e.g. index 0 on a list of three puts the sprite at the bottom.
            if (index != -1) {
                spriteRendererList.add(index, it)
            } else {
                spriteRendererList.add(it)
            }
        }
    }

    fun preloadElement(sprite: Sprite, parentMatrix: Matrix = Matrix()) {
        // Builds and caches an item without adding it to the draw list, so a later addElement
        // finds it ready; an already cached sprite is left alone.
        if (!spriteRenderCache.containsKey(sprite.localData.localUUID)) {
            val renderer = SpriteRenderer(sprite)
            val item = RENDER_ITEM(renderer, parentMatrix, 0.5f, 0.5f, RenderType.Self)
            spriteRenderCache[sprite.localData.localUUID] = item
            preLoad(item.spriteRender, true, 0.5f) {
                invalidate()
            }
        }
    }

    private fun preLoad(render: SpriteRenderer, staticMode: Boolean, progress: Float, callback: (() -> Unit)? = null) {
        // Failures are only logged and callback is skipped; the subscription is not kept.
        render.preLoad(progress, staticMode).schedule()
                .subscribe(Action {
                    callback?.invoke()
                }, Consumer { e ->
                    JalvetecLogger.e("pre load error ${e.localizedMessage}")
                })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!mDisposable.isDisposed) {
            mDisposable.dispose()
        }
    }

    fun updateRenderer(sprite: Sprite, progress: Float = 0.5f, staticMode: Boolean = true, callback: (() -> Unit)? = null) {
        // Ending any running animation first lets its end listener reset that sprite before this
        // one is reloaded.
        cancelAnim()
        spriteRendererList.firstOrNull { it.spriteRender.sprite.localData.localUUID == sprite.localData.localUUID }?.let {
            val spriteRenderer = it.spriteRender
            it.drawableProgress = 0.5f
            spriteRenderer.updateInfo()
            // Preloads at the item's current progress and then zeroes it; these two lines must
            // stay in this order or the preload would use 0.
            preLoad(spriteRenderer, staticMode, it.progress, callback)
            it.progress = 0.0f
        }
    }

    fun updateSprite(sprite: Sprite) {
        invalidate()
    }

    fun notifySourceChange(url: String) {
        spriteRendererList.forEach {
            if (it.spriteRender.getMaterialResourceUrl() == url) {
                it.spriteRender.notifySourceChange()
            }
        }
    }

    fun playAnimation(sprite: Sprite, animType: RenderType) {
        // Only a sprite on the draw list can play. The shared animator is replaced, so starting
        // one sprite's animation ends any other's.
        spriteRendererList.firstOrNull { it.spriteRender.sprite.localData.localUUID == sprite.localData.localUUID }?.let { renderItem ->
            val spriteRenderer = renderItem.spriteRender
            cancelAnim()
            renderItem.currentAnimType = animType
            val baseAnimator = spriteRenderer.getAnimator(animType)
            // Runs 0 to 1 linearly over the base duration. A looping base repeats forever, so
            // onAnimationEnd fires only when cancelAnim ends it.
            animator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
                duration = baseAnimator.duration
                interpolator = LinearInterpolator()
                if (baseAnimator.isLooper) {
                    repeatMode = ValueAnimator.RESTART
                    repeatCount = ValueAnimator.INFINITE
                } else {
                    repeatCount = baseAnimator.repeatCount
                }
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Returns the sprite to its static Self frame once the animation finishes or
                    // is ended.
                    resetAnim(sprite, animType)
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                    RxBus.getDefault().send(1796)
                }
            })

            animator.addUpdateListener { animatorUpdate ->
                when (animType) {
                    RenderType.Enter -> {
                        renderItem.progress = animatorUpdate.animatedFraction
                    }
                    RenderType.Exit -> {
                        renderItem.progress = animatorUpdate.animatedFraction
                    }
                    RenderType.Stay -> {
                        // The drawable cycles on its own period inside the animation: with
                        // drawableDuration 1000 and 2500 ms played, 2500 % 1000 / 1000 gives 0.5.
                        renderItem.drawableProgress = animatorUpdate.currentPlayTime * 1.0f % baseAnimator.drawableDuration / baseAnimator.drawableDuration
                        // progress changes only after this frame's preload completes, so the drawn
                        // state follows the loaded frame.
                        spriteRenderer.preLoad(renderItem.drawableProgress, false).subscribe(Action {
                            renderItem.progress = animatorUpdate.animatedFraction
                        }, Consumer { e ->
                            JalvetecLogger.e("pre load error ${e.localizedMessage}")
                        })
                    }
                    RenderType.Self -> {
                        // Self animates only the drawable frame and keeps progress at 0.
                        spriteRenderer.preLoad(animatorUpdate.animatedFraction, false).subscribe(Action {
                            renderItem.drawableProgress = animatorUpdate.animatedFraction
                            renderItem.progress = 0.0f
                        }, Consumer { e ->
                            JalvetecLogger.e("pre load error ${e.localizedMessage}")
                        })
                    }
                    else -> {}
                }
                // Redraws on every tick, whether or not that tick's preload has completed.
                invalidate()
            }
            animator.start()
        }
    }

    /**
     * 动画结束后重置渲染项状态，发送刷新事件，并重新加载静态帧
     */
    internal fun resetAnim(sprite: Sprite, animType: RenderType) {
        JalvetecLogger.d("resetAnim")
        spriteRendererList.firstOrNull { it.spriteRender.sprite.localData.localUUID == sprite.localData.localUUID }?.let { renderItem ->
            val spriteResource = renderItem.spriteRender.sprite
            RxBus.getDefault().send(1795)
            RxBus.getDefault().send(1829)
            // Clears firstAdd for this sprite after any ended animation.
            spriteResource.localData.firstAdd = false

            // Both branches end at drawableProgress 0.5, Self and progress 0. The first sets
            // drawableProgress before its preload, the second only once the preload completes.
            when (animType) {
                RenderType.Stay, RenderType.Enter, RenderType.Exit -> {
                    val spriteRenderer = renderItem.spriteRender
                    renderItem.drawableProgress = 0.5f
                    spriteRenderer.preLoad(renderItem.drawableProgress, true).subscribe(Action {
                        renderItem.currentAnimType = RenderType.Self
                        renderItem.progress = 0.0f
                    }, Consumer { e ->
                        JalvetecLogger.e("pre load error ${e.localizedMessage}")
                    })
                }
                RenderType.Self -> {
                    renderItem.spriteRender.preLoad(0.5f, true).subscribe(Action {
                        renderItem.currentAnimType = RenderType.Self
                        renderItem.drawableProgress = 0.5f
                        renderItem.progress = 0.0f
                    }, Consumer { e ->
                        JalvetecLogger.e("pre load error ${e.localizedMessage}")
                    })
                }
                else -> {}
            }

        }
    }

    fun cancelAnim() {
        if (::animator.isInitialized) {
            // end() jumps to the final value and, for a running animation, fires onAnimationEnd,
            // which runs resetAnim for its sprite before the listeners are removed.
            animator.end()
            animator.removeAllListeners()
            animator.removeAllUpdateListeners()
        }
    }

    fun setSpriteVisible(sprite: Sprite, visible: Boolean) {
        spriteRendererList.forEach {
            if (it.spriteRender.sprite.localData.localUUID == sprite.localData.localUUID) {
                // Takes effect on the next draw; nothing is invalidated here.
                it.isVisible = visible
            }
        }
    }

    fun destroy() {
        cancelAnim()
        // Releases renderers on the draw list, then every cached one, and empties both
        // collections.
        spriteRendererList.forEach {
            it.spriteRender.release()
        }
        spriteRendererList.clear()
        spriteRenderCache.forEach {
            it.value.spriteRender.release()
        }
        spriteRenderCache.clear()
    }

    fun isPlayingAnim(): Boolean {
        // Returns false until some animation has been created.
        return if (::animator.isInitialized) {
            animator.isRunning
        } else false
    }

}
