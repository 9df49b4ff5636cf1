/*
 * Base for whole-scene drawables, which BackgroundDrawable extends. It holds the render status and
 * the paint and rect used for a loading placeholder, and creates subclass content once its
 * resource is cached. Unlike BaseDrawable, it does no local-file check and lets a Failure be tried
 * again.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.jalvetec.laihuabase.creative.MaterialResCacheMgr
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderStatus

abstract class BaseGlobalDrawable {

    var renderStatus = SpriteRenderStatus.Init

    val mLoadingPaint = Paint()

    /**
     * Stays empty until a subclass's prepare sets its bounds.
     */
    val mLoadingRectF = RectF()

    var mIsTryLoading = false

    fun tryLoadMaterialResource() {
        renderStatus = if (MaterialResCacheMgr.isResourceCache(getMaterialResourceUrl())) {
            // Only Drawing is kept. From Failure or any other status, createContent runs again
            // whenever the resource is cached, so a failed load is retried on each call.
            if (renderStatus == SpriteRenderStatus.Drawing) {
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
            SpriteRenderStatus.Downloading
        }

    }

    abstract fun createContent(): Boolean

    abstract fun prepare()

    abstract fun renderLoading(canvas: Canvas)

    abstract fun getMaterialResourceUrl(): String

    abstract fun onSourceChange()
}
