/*
 * Describes an SVG sprite whose drawable content is built from its cached SVG file. createContent
 * loads and parses that file, turns it into paths sized to localData.viewbox, measures stroked
 * paths and transforms every path by a scale plus an optional group matrix. All results go into
 * localData, which is transient and so not saved to JSON. localData.viewbox must be set before
 * createContent runs, since both the path size and the scale are derived from it. clone returns a
 * data-class copy, which is shallow and shares the same localData.
 */
package com.jalvetec.laihuabase.model

import android.graphics.Matrix
import android.graphics.PathMeasure

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.svg.PathUtils
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.xlog.JalvetecLogger

data class SvgSprite(
    override var url: String,
    val color: String,
    override val resourceId: String?,
    override val fileType: Int,
    override var zIndex: Int,
    override var isLocal: Boolean = false,
    override val category: String?,
    override var outward: Outward,
    override var startTime: Float,
    override var enterEffect: TransformEffect?,//入场动画
    override var stayEffect: TransformEffect,//停留动画
    override var exitEffect: TransformEffect?,//退场动画
    @Transient override var localData: SpriteLocalData = SpriteLocalData() //只做缓存使用，该字段不会保存到json中
) : Sprite() {
    /**
     * The type is fixed to svg for every instance.
     */
    override var type: String = ValueOf.ElementsType.svg

    /**
     * Fills the gaps with an empty color and category, a zero start time, a 0.5 write enter effect
     * and no exit effect.
     */
    constructor(url: String, resourcesId: String, fileType: Int, outward: Outward, index: Int, stayEffect: TransformEffect, localData: SpriteLocalData) :
            this(url,
                "",
                resourcesId,
                fileType,
                index,
                isLocal = false,
                "",
                outward = outward,
                startTime = 0.0f,
                enterEffect = TransformEffect(
                    ValueOf.ElementsAniType.write,
                    0.5f,
                    "",
                    null
                ),
                stayEffect = stayEffect,
                exitEffect = null,
                localData = localData
            )

    override fun createContent(): Boolean {
        val svgPath = CacheMgr.getFileLocalFilePath(url)
        // A missing cached file yields false and leaves localData untouched.
        if(!svgPath.isFileExists()) return false
        val svg = try {
            val svgStr = FileTools.getStringFromFile(svgPath)
            PathUtils.load(svgStr)
        }catch (e:Exception){
            // A file that fails to read or parse is deleted before false is returned.
            FileTools.delete(svgPath)
            e.printStackTrace()
            return false
        }
        // The viewbox size is truncated to whole pixels here.
        val paths = PathUtils.getPathsFormSvgRes(localData.viewbox.width().toInt(), localData.viewbox.height().toInt(), svg)
        val pathMeasure = PathMeasure()
        for (p in paths) {
            // Only stroked paths get a length, measured as open paths.
            if (p.strokePaint != null) {
                pathMeasure.setPath(p.path, false)
                p.length = pathMeasure.length
            }
        }

        val resultMatrix = Matrix()
        val viewBox = PathUtils.getViewBox(svg)
        // For example, a local viewbox 200 wide over an SVG viewBox 100 wide gives scaleX 2.
        val scaleX = localData.viewbox.width() / viewBox.width()
        val scaleY = localData.viewbox.height() / viewBox.height()
        resultMatrix.postScale(scaleX, scaleY)

        val groupMatrix = PathUtils.getGroupMatrix(svg)
        JalvetecLogger.d("group matrix $groupMatrix")
        if(groupMatrix != null){
            // preConcat applies the group matrix before the scale.
            resultMatrix.preConcat(groupMatrix)
        }
        for (p in paths){
            // Stroke width follows scaleX only, so width 3 becomes 6 when scaleX is 2, whatever
            // scaleY is.
            p.strokePaint?.strokeWidth = p.strokePaint.strokeWidth * scaleX
            p.path.transform(resultMatrix)
        }
        localData.paths = paths
        // The viewport keeps the SVG's own viewBox, not the scaled size.
        localData.svgViewPort = PathUtils.getViewBox(svg)
        localData.svg = svg
        return true
    }

    override fun clone(): Sprite {
        return copy()
    }
}
