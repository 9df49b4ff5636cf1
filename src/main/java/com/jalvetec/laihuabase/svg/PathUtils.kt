/*
 * Loads SVG documents from strings or resources and pulls out what is needed to draw them as
 * paths: the list of parsed SVGPath objects, a view-box rectangle and a combined group transform.
 * Path extraction runs the SVG against a canvas backed by an empty bitmap, and that canvas reports
 * the width and height the caller requests.
 */
package com.jalvetec.laihuabase.svg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import com.jalvetec.androidsvg.SVG
import com.jalvetec.androidsvg.SVGPath
import com.jalvetec.framework.utils.ImageUtils

class PathUtils {

    companion object {

        private val TAG = PathUtils::class.java.name

        fun load(svgStr: String?): SVG {
            // Null or blank input throws IllegalAccessException before any parsing is attempted.
            if (svgStr.isNullOrBlank()){
                throw  IllegalAccessException("svg string is null!")
            }
            return SVG.getFromString(svgStr)
        }

        fun getPathsFormSvgRes(width:Int,height: Int,svg: SVG):ArrayList<SVGPath> {
            val paths = ArrayList<SVGPath>()
            val empty = ImageUtils.getEmptyBitmap(width, height)!!
            // canvas backed by an empty bitmap that reports the requested size
            val canvas = object : Canvas(empty) {
                override fun getWidth(): Int = width

                override fun getHeight(): Int = height
            }
            svg.parserToPath(canvas, paths)
            return paths
        }

        fun getViewBox(svg: SVG):RectF {
            val viewBox = svg.documentViewBox
            return if (viewBox == null) {
                RectF(0f, 0f, svg.documentWidth, svg.documentHeight)
            } else {
                // Right and bottom are offset by left and top here. For example, left 10, top 5,
                // right 100 and bottom 50 give RectF(10, 5, 110, 55).
                RectF(viewBox.left, viewBox.top, viewBox.right + viewBox.left, viewBox.bottom + viewBox.top)
            }
        }

        fun getGroupMatrix(svg: SVG): Matrix{
            val matrix = Matrix()
            // Transforms from each top-level child and its nested groups are chained with
            // postConcat in document order. Children that are not groups add an identity matrix.
            svg.rootElement.children.forEach {
                val getMatrix = getMatrix(it)
                if (getMatrix != null) {
                    matrix.postConcat(getMatrix)
                }
            }
            return matrix
        }

        private fun getMatrix(svgObject: SVG.SvgObject): Matrix? {
            val matrix = Matrix()
            if (svgObject is SVG.Group) {
                svgObject.transform?.let {
                    matrix.postConcat(it)
                }
                svgObject.children.forEach {
                    val getMatrix = getMatrix(it)
                    if (getMatrix != null) {
                        matrix.postConcat(getMatrix)
                    }
                }
            }
            return matrix
        }
    }

    fun load(context: Context,svgResource:Int): SVG {
        return SVG.getFromResource(context, svgResource)
    }

}
