/*
 * Checks the SVG path and document parser by measuring the shapes it produces with Android's own
 * geometry. PathMeasure gives outline lengths and computeBounds gives extents, so the tests fix
 * the resulting shape rather than the command list the parser builds. A document read from a
 * string is flattened by parserToPath into SVGPath entries, whose ids and paints are then
 * compared. Robolectric's native graphics mode is needed so that measuring a Path does real work.
 */
package com.jalvetec.androidsvg

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PathMeasure
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SVGPathParseTest {

    /**
     * Adds up the lengths of every contour, because PathMeasure starts on the first one and
     * nextContour steps to the next; each moveTo starts a new contour.
     */
    private fun length(d: String): Float {
        val measure = PathMeasure(SVG.parsePath(d), false)
        var total = 0f
        do {
            total += measure.length
        } while (measure.nextContour())
        return total
    }

    @Test
    fun relativeAndAbsoluteCommandsGiveTheSameOutline() {
        // Both outlines go 10 right, 10 down and 10 right, 30 in all; the second reaches the same
        // points with relative, vertical and horizontal commands.
        assertEquals(30f, length("M0 0 L10 0 L10 10 L20 10"), 0.01f)
        assertEquals(30f, length("m0,0 l10,0 v10 h10"), 0.01f)
        // implicit lineTo after moveTo, exponent numbers, no separator before a minus
        assertEquals(20f, length("M0 0 10 0 10-1e1"), 0.01f)
    }

    @Test
    fun arcBecomesHalfACircle() {
        // half circle of radius 100 above the chord (sweep flag 1): length pi * 100
        assertEquals(Math.PI.toFloat() * 100f, length("M0 0 A100 100 0 0 1 200 0"), 1f)
        // Exact bounds put the top at -100, where the arc bulges into negative y, and the right
        // edge at the end point, 200.
        val bounds = RectF()
        SVG.parsePath("M0 0 A100 100 0 0 1 200 0").computeBounds(bounds, true)
        assertEquals(-100f, bounds.top, 0.5f)
        assertEquals(200f, bounds.right, 0.5f)
    }

    @Test
    fun documentShapesKeepTheirPaintsAndIds() {
        val svg = SVG.getFromString(
            """<svg xmlns="http://www.w3.org/2000/svg" viewBox="10 20 100 50">
                 <g transform="translate(5,0)" stroke="#ff0000" stroke-width="2">
                   <path id="frame" d="M0 0 H40" fill="none"/>
                   <rect x="0" y="0" width="10" height="5" style="fill:#00ff00;stroke:none"/>
                 </g>
                 <defs><path d="M0 0 H99"/></defs>
               </svg>"""
        )
        // The four viewBox numbers land in the RectF fields in order, and documentWidth matches
        // the third one, 100.
        assertEquals(RectF(10f, 20f, 100f, 50f), svg.documentViewBox)
        assertEquals(100f, svg.documentWidth, 0f)
        val paths = ArrayList<SVGPath>()
        svg.parserToPath(Canvas(), paths)
        // The path inside defs is not output, so only the frame path and the rect come out, in
        // document order; the rect's style sets stroke:none over the group's red stroke.
        assertEquals(2, paths.size)
        assertEquals("frame", paths[0].id)
        assertNull(paths[0].fillPaint)
        assertEquals(Color.RED, paths[0].strokePaint.color)
        assertEquals(2f, paths[0].strokePaint.strokeWidth, 0f)
        assertNotNull(paths[1].fillPaint)
        assertNull(paths[1].strokePaint)
        assertEquals(Color.GREEN, paths[1].fillPaint.color)
        // translate(5,0) on the group maps the origin to x = 5.
        val group = svg.rootElement.children[0] as SVG.Group
        val point = floatArrayOf(0f, 0f)
        group.transform!!.mapPoints(point)
        assertEquals(5f, point[0], 0f)
    }
}
