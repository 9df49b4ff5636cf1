/*
 * Draws an SVG sprite either in full or as a partly written stroke animation. createContent asks
 * the sprite to build its content, then collects the paths that have a stroke paint and sums their
 * lengths; this has to happen before draw. During an enter "write" animation that has not
 * finished, the drawn stroke length follows progress. Otherwise every visible path is stroked and
 * filled, with each path's opacity multiplied by the drawable's alpha.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.graphics.DrawFilter

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SvgSprite

import io.reactivex.Completable

class SvgDrawable(sprite: Sprite) : PathDrawable(sprite) {

    /**
     * Sum of all stroked path lengths; for example, paths of length 100 and 300 at progress 0.5
     * give a drawn length of 200.
     */
    private var allPathLength: Float = 0.toFloat()

    fun initPath() {
        // Each call appends the paths and adds their lengths again; nothing resets the list or the
        // total first.
        sprite.localData.paths.forEach {
            if(it.strokePaint != null) {
                addPath(it)
                allPathLength += it.length
            }
        }
    }


    override fun draw(renderType: RenderType, canvas: Canvas) {
        canvas.drawFilter = DrawFilter()
        // The written drawing is used only for the enter render type with a write effect while
        // progress is not exactly 1.0; every other case draws the finished content.
        if(sprite.enterEffect != null && renderType == RenderType.Enter && sprite.enterEffect?.type == ValueOf.ElementsAniType.write && progress != 1.0f){
            mPathLength = allPathLength * progress
            setLength(mPathLength)
            drawPath(canvas)
        }else {
            drawContent(canvas)
        }
    }

    override fun createContent(): Boolean {
        sprite.createContent()
        initPath()
        return (sprite as SvgSprite).localData.svg != null
    }

    /**
     * Nothing is loaded here, so the returned Completable finishes immediately.
     */
    override fun preLoad(progress: Float, isFromSeek: Boolean): Completable {
        return  Completable.complete()
    }



    override fun onSourceChange() {
    }
    private fun drawContent(canvas: Canvas) {
        sprite.localData.paths.forEach { item ->

            if (!item.isTransparent) {
                val opacity = (item.opacity * 255).toInt()
                item.strokePaint?.let {
                    // Alpha combination example: opacity 0.5 gives 127, and with an alpha of 200
                    // the result is 127/255 × 200/255 × 255 ≈ 99. A fully opaque path just takes
                    // alpha.
                    it.alpha = if (opacity != 255) (opacity / 255f * (alpha / 255f) * 255f).toInt() else alpha
                    canvas.drawPath(item.path, it)
                }
                item.fillPaint?.let {
                    it.alpha = if (opacity != 255) (opacity / 255f * (alpha / 255f) * 255f).toInt() else alpha
                    canvas.drawPath(item.path, it)
                }
            }

        }
    }

     fun drawPath(c:Canvas) {

        c.save()

        // Paths before index are drawn in full, from the last one back to the first; mPath is then
        // drawn with the stroke paint of the path at index.
        if(index > -1 && index < mPaths.size) {

            var i = index - 1
            while (i >= 0) {
                val path = mPaths[i]

                if(path.strokePaint != null) {
                    c.drawPath(path.path, path.strokePaint)
                }
                i--
            }

            if(mPaths[index % mPaths.size].strokePaint != null) {
                c.drawPath(mPath, mPaths[index % mPaths.size].strokePaint)
            }
        }
        c.restore()
    }

}
