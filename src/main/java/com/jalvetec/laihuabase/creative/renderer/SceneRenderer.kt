package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.jalvetec.framework.inject.Injection
import com.jalvetec.laihuabase.creative.drawable.BackgroundDrawable
import com.jalvetec.laihuabase.creative.drawable.FilterDrawable
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.getLottieId
import com.jalvetec.laihuabase.model.isLottieTransform
import com.jalvetec.laihuabase.model.secToMills
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Completable

/**
 * Draws one scene at a time of the scene (ms): its background, its sprites in list order and its
 * special effect on top. Transitions of GlobalRenderer draw it through a matrix and an alpha.
 */
class SceneRenderer(val scene: Scene) {

    /** Length of the scene in ms. */
    val sceneDuration: Int = scene.duration.secToMills()

    private val spriteRenderers: List<SpriteRenderer> = scene.sprites.map { SpriteRenderer(it) }

    private val backgroundDrawable: BackgroundDrawable? = scene.background?.let { BackgroundDrawable(it) }

    private val filterDrawable: FilterDrawable? = scene.specialEffects
        ?.takeIf { it.isHasFilter && !it.url.isNullOrEmpty() }
        ?.let { FilterDrawable(it.url) }

    /**
     * The lottie transition of the scene's enter effect (white smear, poof ...), loaded from the
     * app's raw resources for the template's orientation.
     */
    val lottieDrawable: LottieDrawable by lazy {
        LottieDrawable().also { drawable ->
            val type = scene.enterEffect.type
            if (type.isLottieTransform()) {
                try {
                    val context = Injection.getAppInject().application
                    LottieCompositionFactory.fromRawResSync(context, type.getLottieId()).value?.let {
                        drawable.composition = it
                    }
                } catch (e: Exception) {
                    JalvetecLogger.e("load transition $type failed: ${e.message}")
                }
            }
        }
    }

    /** Draws the scene at sceneTime (ms), through matrix, with alpha 0..1. */
    fun render(sceneTime: Int, canvas: Canvas, matrix: Matrix? = null, alphaRatio: Float = 1f) {
        val save = if (alphaRatio < 1f) {
            canvas.saveLayerAlpha(null, (alphaRatio.coerceIn(0f, 1f) * 255).toInt())
        } else canvas.save()
        if (matrix != null) canvas.concat(matrix)
        backgroundDrawable?.let {
            it.tryLoadMaterialResource()
            it.render(canvas)
        }
        spriteRenderers.forEach { it.render(sceneTime, canvas) }
        filterDrawable?.render(sceneTime.toLong(), canvas)
        canvas.restoreToCount(save)
    }

    /** Draws the scene at a fraction of its length: 0 = its first frame, 1 = its last. */
    fun render(progress: Float, canvas: Canvas, matrix: Matrix? = null, alphaRatio: Float = 1f) {
        render(timeOf(progress), canvas, matrix, alphaRatio)
    }

    fun timeOf(progress: Float): Int = (sceneDuration * progress.coerceIn(0f, 1f)).toInt()

    /** Loads what the scene shows at sceneTime: background frame and every sprite. */
    fun preLoad(sceneTime: Int, staticMode: Boolean = false, isFromSeek: Boolean = false): Completable {
        val list = ArrayList<Completable>()
        backgroundDrawable?.let {
            it.tryLoadMaterialResource()
            list.add(it.preLoad(sceneTime, staticMode, isFromSeek))
        }
        spriteRenderers.forEach { list.add(it.preLoad(sceneTime, staticMode, isFromSeek)) }
        return Completable.merge(list)
    }

    /** Loads the special effect's frame at sceneTime. */
    fun preLoadFilter(sceneTime: Int, staticMode: Boolean = false, isFromSeek: Boolean = false): Completable {
        val filter = filterDrawable ?: return Completable.complete()
        filter.tryLoadMaterialResource()
        return filter.preLoad(sceneTime, staticMode, isFromSeek)
    }

    fun getFrame(sceneTime: Int, staticMode: Boolean = false, isFromSeek: Boolean = false) {
        spriteRenderers.forEach { it.getFrame(sceneTime, staticMode, isFromSeek) }
    }

    fun decodeFrame(sceneTime: Int, staticMode: Boolean = false, isFromSeek: Boolean = false) {
        spriteRenderers.forEach { it.decodeFrame(sceneTime, staticMode, isFromSeek) }
    }

    fun startDecode(sceneTime: Int, staticMode: Boolean = false, isFromSeek: Boolean = false) {
        backgroundDrawable?.let {
            it.tryLoadMaterialResource()
            it.startDecode(sceneTime, staticMode, isFromSeek)
        }
        spriteRenderers.forEach { it.startDecode(sceneTime, staticMode, isFromSeek) }
    }

    fun release() {
        spriteRenderers.forEach { it.release() }
        backgroundDrawable?.release()
        filterDrawable?.release()
    }
}
