/*
 * Base for drawables that reveal a sprite as a sequence of SVG path segments up to a requested
 * length. Subclasses register segments with addPath, which measures each one and adds it to the
 * total. setLength finds the segment the length falls in, copies the drawn part of that segment
 * into mPath and stores the pen position in point. updatePoint reports that pen position relative
 * to the viewbox while a write enter effect plays, so the handle follows the stroke.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF

import com.jalvetec.androidsvg.SVGPath
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite

/**
 * 按路径逐段绘制的Drawable的公共基类
 */
abstract class PathDrawable(sprite: Sprite) : BaseDrawable(sprite), SpriteRenderer.HandDraw {
    //画笔
    var mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    //当前线段的索引
    protected var index = -1
    //当前总路径的长度
    protected var mPathLength = 0F
    //上次设置的绘制长度
    private var mLaseLength = 0F
    //需要绘制的路径
    protected var mPath = Path()
    //所有即将绘制的路径实例化
    protected var mPaths: MutableList<SVGPath> = ArrayList()
    //路径长度测量辅助类
    protected var pathMeasure = PathMeasure()

    //手绘点，播放时句柄也需要跟随该点
    protected var point = FloatArray(2)

    //默认画笔宽度
    protected val DEFAULT_PAINT_STROKE = 20f


    /**
     * forceClosed is false, so an open segment is measured along its open length; the length is
     * stored on the SVGPath for setLength to reuse.
     */
    protected fun addPath(mSvgPath: SVGPath): Float {
        mPaths.add(mSvgPath)
        pathMeasure.setPath(mSvgPath.path, false)
        mSvgPath.length = pathMeasure.length
        mPathLength += pathMeasure.length
        return pathMeasure.length
    }

    /**
     * Example with segments of length 10 and 20: length 15 passes segment 0 (distance 10) and
     * lands in segment 1 (distance 30), so index is 1 and the first 5 units of segment 1 go into
     * mPath. Only the current segment's part is placed in mPath. mPathLength is overwritten with
     * the requested length, and a length of 0 returns before the reset, leaving mPath and point
     * unchanged.
     */
    protected fun setLength(length: Float) {
        mPathLength = length
        if (length == 0f) {
            return
        }
        //重置
        mPath.reset()
        var distance = 0f
        // An empty mPaths leaves mPath reset to empty and index unchanged.
        for (i in mPaths.indices) {
            //此前各线段的累计长度
            val laseDistance = distance
            distance += mPaths[i].length
            //判断该线段是否已经绘制
            if (length < distance) {
                index = i
                //接下来要绘制该线断，mLaseLength记录路径长度
                pathMeasure.setPath(mPaths[i].path, false)
                //计算本次绘制的路径在当前线段中的长度
                pathMeasure.getPosTan(length - laseDistance, point, null)
                pathMeasure.getSegment(0 - 0f, length - laseDistance, mPath, true)
                mLaseLength = length
                break
            } else if (i == mPaths.size - 1) {
                index = i
                pathMeasure.setPath(mPaths[i].path, false)
                pathMeasure.getPosTan(length - laseDistance, point, null)
                pathMeasure.getSegment(0 - 0f, length - laseDistance, mPath, true)
                mLaseLength = length
                break
            }
        }

    }

    override fun updatePoint(point: PointF) {
        val viewBox = sprite.localData.viewbox
        if (progress < 1 && sprite.enterEffect?.type == ValueOf.ElementsAniType.write) {
            // point holds path coordinates from getPosTan; subtracting the viewbox origin makes
            // them local, e.g. (150, 80) with origin (100, 50) gives (50, 30).
            point.x = this.point[0] - viewBox.left
            point.y = this.point[1] - viewBox.top
        } else {
            point.x = viewBox.width() / 2
            point.y = viewBox.height() / 2
        }

    }
}
