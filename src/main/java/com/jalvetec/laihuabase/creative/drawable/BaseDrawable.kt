/*
 * Base for sprite drawables: it holds a clamped progress, the render status, scale and alpha, and
 * decides when subclass content is created. tryLoadMaterialResource sets renderStatus to Failure,
 * Downloading or Drawing according to the sprite's resource. Text sprites use their font url and
 * all other sprites use their own url. Subclasses supply drawing, preloading and content creation,
 * and the frame and decode hooks do nothing by default.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import com.jalvetec.laihuabase.creative.MaterialResCacheMgr
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderStatus
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Completable

abstract class BaseDrawable (val sprite: Sprite){

    /**
     * Clamped to [0,1]: -0.2 becomes 0, 1.5 becomes 1, and 0.4 is kept.
     */
    var progress: Float = 0f
        set(value) {
            field = when {
                value <= 0 -> 0f
                value >= 1 -> 1f
                else -> value
            }
        }

    var staticMode = false
    var renderStatus = SpriteRenderStatus.Init
    open var scale: Float = 1f

    var alpha: Int = 255

    abstract fun draw(renderType: RenderType = RenderType.Stay, canvas: Canvas)
    open fun destory() {}

    abstract fun preLoad(progress: Float, isFromSeek: Boolean = false): Completable

    open fun getFrame(progress: Float, fromSeek: Boolean) {

    }

    open fun decodeFrame(progress: Float, isFromSeek: Boolean) {

    }

    open fun startDecode(progress: Float, isFromSeek: Boolean = false) {

    }

    abstract fun createContent(): Boolean

    fun getMaterialResourceUrl(): String {
        return if (sprite is TextSprite) {
            sprite.font.fontFamilyUrl ?: ""
        } else {
            sprite.url
        }
    }

    fun tryLoadMaterialResource() {
        val url = getMaterialResourceUrl()
        //判断是不是service资源落地存储不存在时
        renderStatus = if (url.isLocalPath() && !url.isFileExists() ) {
            SpriteRenderStatus.Failure
        } else if (MaterialResCacheMgr.isResourceCache(url)) {
            JalvetecLogger.d("tryLoadMaterialResource $url status $renderStatus")
            // Drawing and Failure are kept as they are, so createContent is not run again for
            // content that exists or has failed. Any exception from it counts as failure.
            if (renderStatus == SpriteRenderStatus.Drawing || renderStatus == SpriteRenderStatus.Failure) {
                renderStatus
            } else {

                val success = try {
                    createContent()
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
                if (success) SpriteRenderStatus.Drawing else SpriteRenderStatus.Failure
            }
        } else {
            // The resource is not cached yet, so the status stays Downloading until a later call
            // finds it.
            SpriteRenderStatus.Downloading
        }
    }

    abstract fun onSourceChange()

}
