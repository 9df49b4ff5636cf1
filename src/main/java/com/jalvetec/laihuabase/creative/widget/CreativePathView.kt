/*
 * Joins SVG paths into one stroke that can be drawn up to any total distance. addPath measures
 * each path, stores its length and adds it to length. The length setter then finds the path that
 * holds that distance, records it in index, copies the partial piece into mPath and writes the tip
 * position into point. Subclasses draw the paths before index in full, plus mPath.
 */
package com.jalvetec.laihuabase.creative.widget

import android.content.Context
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet

import com.jalvetec.androidsvg.SVGPath
import com.jalvetec.laihuabase.creative.base.CreativeBaseView

abstract class CreativePathView : CreativeBaseView {

    protected lateinit var mPaths: MutableList<SVGPath>
    protected lateinit var pathMeasure: PathMeasure
    protected open var mPath = Path()
    protected var tempLength = 0F
    protected var index = -1
    // Total drawn length across all paths; setting it rebuilds mPath up to that length
    var length = 0F
        set(value) {
            field = value
            // Zero leaves mPath and index as they were.
            if (this.length == 0F) return
            mPath.reset()
            var tempLength = 0F
            // Example: with paths of 100 and 50, a length of 120 skips the first path (120 is not
            // below 100) and takes 0..20 of the second.
            for (i in 0 until this.mPaths.size) {
                if (this.length < tempLength + mPaths[i].length) {
                    index = i
                    pathMeasure.setPath(mPaths[index].path, false)
                    pathMeasure.getPosTan(this.length - tempLength, point, null)
                    pathMeasure.getSegment(0f, this.length - tempLength, mPath, true)
                    invalidate()
                    mLaseLength = this.length
                    return
                } else if (i == mPaths.size - 1) {
                    index = i
                    pathMeasure.setPath(mPaths[index].path, false)
                    pathMeasure.getPosTan(this.length - tempLength, point, null)
                    pathMeasure.getSegment(0f, this.length - tempLength, mPath, true)
                    invalidate()
                    mLaseLength = this.length
                    return
                }
                tempLength += mPaths[i].length
            }
        }
    protected var point = FloatArray(2)

    private var mLaseLength = 0F

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    private fun init() {
        mPaths = ArrayList()
        mPath = Path()
        pathMeasure = PathMeasure()
    }

    /**
     * Adding a path raises length to the new total, so mPath becomes all of the newest path.
     */
    fun addPath(mSvgPath: SVGPath?) {
        if (mSvgPath?.path == null) return
        mPaths.add(mSvgPath)
        pathMeasure.setPath(mSvgPath.path, false)
        mSvgPath.length = pathMeasure.length
        length += pathMeasure.length
    }

    /**
     * Only index and the counter are reset; mPaths and mPath are kept.
     */
    fun releasePath() {
        tempLength = 0f
        index = -1
    }

    protected fun clearPath() {
        mPaths.clear()
    }
}
