/*
 * A drawing view that records freehand strokes and lets the user erase whole strokes by swiping
 * across them, with undo and redo. Touch events grow mPath with quadratic smoothing. On release in
 * DRAWING_MODE the stroke is frozen into an AiPath with its bounds, length and sampled points. In
 * AI_CLEANING_MODE each move marks the strokes the eraser crosses, and release removes the marked
 * ones. Every save, removal and clear is appended to mOperationList, and undo or redo rebuild
 * mPathList by replaying mBasePathList plus the entries up to mOperationIndex. onDraw paints
 * nothing, so strokes appear only when drawCanvas is called with a canvas.
 */
package com.jalvetec.laihuabase.widget.canvas

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.jalvetec.laihuabase.extension.changeColorAlpha
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Sizes are kept in dp and converted through dpToPx at each use, while touch coordinates and
 * stroke geometry are in view pixels.
 */
class AiCanvasView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "AICanvasView"
        /**
         * These are the values setMode takes. CLEANING_MODE only draws the eraser trail and
         * neither marks nor removes strokes, since onTouchEvent has no branch for it.
         */
        const val DRAWING_MODE = 0
        const val CLEANING_MODE = 1
        const val AI_CLEANING_MODE = 2

        //两点间最小的移动判断距离
        private const val POINT_MAX_DISTANCE = 10
        //最大缓存记录数
        private const val MAX_REVOKE_SIZE = 40

        /**
         * This is a pixel threshold used by touched: strokes shorter than this, or whose larger
         * side is below it, are hit-tested with an enlarged box instead of by path intersection.
         */
        private const val MIN_SIDE_LENGTH = 15f
    }

    //画笔
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    //橡皮擦
    private val mErPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    //画笔大小
    private var mPaintSize = 4f

    //橡皮擦大小
    private var mEraserSize = 10f

    //画笔颜色
    private var mPaintColor = Color.parseColor("#80FFCB00")

    /**
     * These are the strokes currently shown. It is a copy-on-write list, so removePath can remove
     * items inside forEach, which walks a snapshot.
     */
    private val mPathList: CopyOnWriteArrayList<AiPath> = CopyOnWriteArrayList()

    /**
     * Geometry of the stroke or eraser trail in progress; it is reset on ACTION_UP and
     * ACTION_CANCEL.
     */
    private var mPath: Path = Path()

    //当前模式
    private var mMode = DRAWING_MODE

    /**
     * Previous touch position, used as the curve control point and as one corner of the eraser
     * step box.
     */
    private var mLastX = 0f

    private var mLastY = 0f

    private val clearMode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    /**
     * Points sampled from the stroke being drawn; they are copied into the AiPath on release and
     * later used by touched for the fine hit test.
     */
    private val mPointList: MutableList<Point> = mutableListOf()

    private val pathMeasure = PathMeasure()

    /**
     * Scratch objects reused by every touched call.
     */
    private val mixRectF = RectF()
    private val mixRegion = Region()

    //操作index
    private var mOperationIndex = 0

    //操作集合，每次操作都会存起来，操作不可用时要进行删除
    private val mOperationList = mutableListOf<Pair<Boolean, List<AiPath>>>()

    // Paths left by entries dropped from the front of mOperationList; undo and redo replay from here.
    private val mBasePathList = mutableListOf<AiPath>()

    //当前撤销重做的可用性监听
    private var operationEnableListener: ((undo: Boolean, redo: Boolean) -> Unit)? = null

    //按下事件的监听
    private var touchEventListener: TouchEventListener? = null

    /**
     * Both paints stroke with round joins and caps; the eraser trail is red at alpha 153 of 255,
     * which is 60 percent opaque.
     */
    init {
        mPaint.style = Paint.Style.STROKE
        mPaint.color = mPaintColor
        mPaint.strokeWidth = dpToPx(mPaintSize)
        mPaint.strokeJoin = Paint.Join.ROUND
        mPaint.strokeCap = Paint.Cap.ROUND

        mErPaint.style = Paint.Style.STROKE
        mErPaint.color = Color.RED
        mErPaint.alpha = 153
        mErPaint.strokeWidth = dpToPx(mEraserSize)
        mErPaint.strokeJoin = Paint.Join.ROUND
        mErPaint.strokeCap = Paint.Cap.ROUND
    }

    /**
     * Paints every saved stroke with its own colour and width, then the trail in progress. mPaint
     * is shared, so its colour and width are set again before each stroke. Marked strokes go
     * through changeColorAlpha with 0.5. The trail uses the current colour and size in
     * DRAWING_MODE, and mErPaint in either cleaning mode.
     */
    fun drawCanvas(canvas: Canvas) {
        mPathList.forEach {
            mPaint.color = when ( it.isTouch ) {
                true -> changeColorAlpha(it.color,0.5f)
                false -> it.color
            }
            mPaint.strokeWidth = dpToPx(it.size)
            canvas.drawPath(it.path, mPaint)
        }
        if (!mPath.isEmpty) {
            if (mMode == DRAWING_MODE) {
                mPaint.color = mPaintColor
                mPaint.strokeWidth = dpToPx(mPaintSize)
                canvas.drawPath(mPath, mPaint)
            } else {
                canvas.drawPath(mPath, mErPaint)
            }
        }
    }

    /**
     * Draws only what View itself draws; stroke rendering goes through drawCanvas.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    /**
     * Every event is consumed by returning true, so the view keeps receiving the move and up
     * events of a gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchEventListener?.onTouchDown()
                mLastX = x
                mLastY = y
                //绘制路径需要从当前点开始开始绘制，才可以使得两条连续线段之间的节点部位圆滑
                mPath.moveTo(x, y)
                // Only drawing mode samples points, and the first sampled point is the touch-down
                // position.
                if (mMode == DRAWING_MODE) {
                    mPointList.add(Point(x.toInt(), y.toInt()))
                }
            }
            // Example: with the last point at (0,0) and the new one at (10,20), the curve is
            // controlled at (0,0) and ends at (5,10), so the curve trails the finger by half a
            // step.
            MotionEvent.ACTION_MOVE -> {
                //获取两个触摸点的中点进行贝塞尔运算，可以使路径更加平滑
                mPath.quadTo(mLastX, mLastY, (mLastX + x) / 2, (mLastY + y) / 2)

                when (mMode) {
                    DRAWING_MODE -> {
                        // A point is sampled only when this single move step spans at least 10 px
                        // in x plus y. The step is measured from the previous event, not from the
                        // last sampled point; a step from (0,0) to (4,7) counts 11 and is kept.
                        if (abs(x - mLastX) + abs(y - mLastY) >= POINT_MAX_DISTANCE) {
                            mPointList.add(Point(x.toInt(), y.toInt()))
                        }
                    }
                    AI_CLEANING_MODE -> {
                        // Marks the strokes crossed by the step from the previous to the current
                        // position, checked against the whole trail so far.
                        touchPath(x, y, mLastX, mLastY, mPath)
                    }
                }
                //这里一定要紧接着quadTo，不然计算出来的举例都是两个点都是最新的，着意味着数据都是0
                mLastX = x
                mLastY = y
            }
            MotionEvent.ACTION_UP -> {
                when (mMode) {
                    DRAWING_MODE -> {
                        // The release point is added under the same distance rule before the
                        // stroke is frozen.
                        if (abs(x - mLastX) + abs(y - mLastY) >= POINT_MAX_DISTANCE) {
                            mPointList.add(Point(x.toInt(), y.toInt()))
                        }
                        savePath()
                    }
                    AI_CLEANING_MODE -> {
                        // Marked strokes are removed and recorded as one undo entry.
                        removePath()
                    }
                }
                // Reset is done after saving because savePath keeps a copy of the path, not the
                // live one.
                mPath.reset()
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture unmarks strokes and drops the trail and points without
                // recording anything.
                mPathList.forEach { it.isTouch = false }
                mPointList.clear()
                mPath.reset()
            }
        }
        return true
    }

    /**
     * Freezes the finished stroke. Bounds, length and points are taken before mPath is reset and
     * mPointList cleared, and both are copied so that reset leaves the AiPath intact. A tap with
     * no move gives bounds with no area and zero length, which touched handles in its small-stroke
     * branch.
     */
    private fun savePath() {
        val rectF = RectF()
        mPath.computeBounds(rectF, true)
        pathMeasure.setPath(mPath, false)
        val pathClone = Path(mPath)
        val pathLength = pathMeasure.length
        val nodeList = mutableListOf<Point>()
        nodeList.addAll(mPointList)
        val aiPath = AiPath(
                path = pathClone,
                rectF = rectF,
                size = mPaintSize,
                length = pathLength,
                pointList = nodeList,
                color = mPaintColor,
                isTouch = false
        )
        mPathList.add(aiPath)
        addOperationRemoveCurrentIndex(Pair(true, mutableListOf(aiPath)))
        mPointList.clear()
    }

    /**
     * Strokes already marked are skipped, so a mark stays until release or cancel, wherever the
     * eraser moves afterwards.
     */
    private fun touchPath(
            x: Float,
            y: Float,
            lastX: Float,
            lastY: Float,
            eraserPath: Path
    ) {
        mPathList.forEach {
            if (!it.isTouch) {
                it.isTouch = touched(
                        x, y, lastX, lastY, eraserPath, it
                )
            }
        }
    }

    /**
     * Clears each mark as the stroke is taken out. Nothing is recorded when no stroke was marked,
     * so an empty swipe leaves the undo history unchanged.
     */
    private fun removePath() {
        val deletePathList = mutableListOf<AiPath>()
        mPathList.forEach {
            if (it.isTouch) {
                it.isTouch = false
                deletePathList.add(it)
                mPathList.remove(it)
            }
        }
        if (deletePathList.isNotEmpty()) {
            addOperationRemoveCurrentIndex(Pair(false, deletePathList))
        }
    }

    /**
     * Entries are Pairs whose first value is true for strokes added and false for strokes removed.
     */
    private fun addOperationRemoveCurrentIndex(operationPair: Pair<Boolean, List<AiPath>>) {
        // After undo has moved the index back, entries after mOperationIndex are discarded
        // before the new one is added, and redo is no longer possible. An index of -1 discards
        // every entry.
        if (mOperationIndex < mOperationList.lastIndex) {
            val firstUnapplied = mOperationIndex + 1
            if (mOperationIndex < 0) {
                mOperationIndex = 0
            }
            mOperationList.removeAll(mOperationList.slice(firstUnapplied..mOperationList.lastIndex))
        }
        mOperationList.add(operationPair)
        // Beyond 40 entries the oldest is folded into mBasePathList by adding or removing its
        // strokes, so replaying from the baseline still yields the same strokes; adding a 41st
        // entry leaves 40 entries with the index at 39.
        if (mOperationList.size > MAX_REVOKE_SIZE) {
            val dropped = mOperationList.removeAt(0)
            if (dropped.first) mBasePathList.addAll(dropped.second) else mBasePathList.removeAll(dropped.second)
        }
        mOperationIndex = mOperationList.lastIndex
        // Undo is enabled while any entry is applied, and redo while an entry lies past
        // mOperationIndex; after an add, redo is therefore off.
        operationEnableListener?.invoke(
                (mOperationIndex >= 0),
                (mOperationIndex != mOperationList.lastIndex)
        )
    }

    /**
     * Only drawing mode restores mPaint, since drawCanvas overwrites its colour and width per
     * stroke. The new mode applies from the next touch event, even in the middle of a gesture.
     */
    fun setMode(mode: Int) {
        mMode = mode
        if (mode == DRAWING_MODE) {
            mPaint.color = mPaintColor
            mPaint.strokeWidth = dpToPx(mPaintSize)
        }
    }

    /**
     * The size is kept in dp for new strokes; saved strokes keep the size they were drawn with.
     */
    fun setPaintSize(paintSize: Float) {
        this.mPaintSize = paintSize
        mPaint.strokeWidth = dpToPx(paintSize)
    }

    fun setPaintColor(color: Int) {
        this.mPaintColor = color
        mPaint.color = color
    }

    fun setEraserSize(eraserSize: Float) {
        this.mEraserSize = eraserSize
        this.mErPaint.strokeWidth = dpToPx(eraserSize)
    }

    /**
     * Decides whether the latest eraser step hits one stroke. Small strokes, meaning those under
     * MIN_SIDE_LENGTH in length or larger side or with empty bounds, are tested by box overlap.
     * Other strokes count as hit only if the eraser path overlaps the stroke, the overlap bounds
     * meet the latest step, and a box between two consecutive sampled points meets those bounds.
     */
    private fun touched(
            x: Float,
            y: Float,
            lastX: Float,
            lastY: Float,
            eraserPath: Path,
            aiPath: AiPath
    ): Boolean {
        var isTouch = false
        // A copy is needed because Path.op changes the path it is called on, and eraserPath is
        // still being drawn.
        val path = Path(eraserPath)
        Log.d(TAG, "width = ${aiPath.rectF.width()} height = ${aiPath.rectF.height()}")
        if (aiPath.length < MIN_SIDE_LENGTH || aiPath.rectF.isEmpty || aiPath.rectF.width().coerceAtLeast(aiPath.rectF.height()) < MIN_SIDE_LENGTH) {
            val checkRectF: RectF
            // Empty bounds fall back to a 6 by 6 box around the first sampled point; with no
            // points there is nothing to hit.
            if (!aiPath.rectF.isEmpty) {
                checkRectF = aiPath.rectF
            } else if (aiPath.pointList.isEmpty()) {
                return isTouch
            } else {
                checkRectF = RectF(
                        aiPath.pointList.first().x - 3f,
                        aiPath.pointList.first().y - 3f,
                        aiPath.pointList.first().x + 3f,
                        aiPath.pointList.first().y + 3f
                )
            }
            val matrix = Matrix()
            // This equals 15 divided by the larger side, and it grows the box about its centre
            // until that side reaches 15: a 5 by 10 box gives min(3, 1.5) = 1.5 and becomes 7.5 by
            // 15. Boxes already reaching 15 stay unchanged because scale is then at most 1.
            val scale = (MIN_SIDE_LENGTH / checkRectF.width()).coerceAtMost(MIN_SIDE_LENGTH / checkRectF.height())
            Log.d(TAG, "scale = $scale")
            if (scale > 1F) {
                matrix.setScale(scale, scale, checkRectF.centerX(), checkRectF.centerY())
                matrix.mapRect(checkRectF)
            }
            Log.d(TAG, "scale width = ${checkRectF.width()} height = ${checkRectF.height()}")
            mixRegion.set(
                    Rect().also { checkRectF.roundOut(it) }
            )
            // The eraser step box spans both endpoints and is widened by one pixel on the right
            // and bottom, so a step with no movement still covers one pixel.
            mixRegion.op(
                    x.coerceAtMost(lastX).toInt(),
                    y.coerceAtMost(lastY).toInt(),
                    x.coerceAtLeast(lastX).toInt() + 1,
                    y.coerceAtLeast(lastY).toInt() + 1,
                    Region.Op.INTERSECT
            )
            isTouch = !mixRegion.isEmpty
            Log.d(TAG, "path so min - $isTouch")
        } else {
            // path becomes the overlap of the eraser trail and the stroke.
            path.op(aiPath.path, Path.Op.INTERSECT)
            val isNotEmpty = !path.isEmpty
            Log.d(TAG, "isNotEmpty = $isNotEmpty")
            if (isNotEmpty) {
                Log.d(TAG, "x = $x  y = $y")
                Log.d(TAG, "lastX = $lastX  lastY = $lastY")
                path.computeBounds(mixRectF, true)

                mixRegion.set(
                        Rect().also { mixRectF.roundOut(it) }
                )
                //判断是不是有区域相交
                val region =
                        Region(
                                x.coerceAtMost(lastX).toInt(),
                                y.coerceAtMost(lastY).toInt(),
                                x.coerceAtLeast(lastX).toInt() + 1,
                                y.coerceAtLeast(lastY).toInt() + 1
                        )
                // This cheap check comes first: the latest step must meet the overlap bounds,
                // otherwise the overlap came from an earlier part of the trail.
                region.op(
                        mixRegion,
                        Region.Op.INTERSECT
                )
                Log.d(TAG, "region = ${!region.isEmpty}")
                if (!region.isEmpty) {
                    //接着判断是否真的相交，这里需要通过抛物线上的节点判断
                    val nodeRegion = Region()
                    val nodeList = aiPath.pointList
                    if (nodeList.isNotEmpty()) {
                        if (nodeList.size > 1) {
                            // Each consecutive pair of points forms a box, and the first box
                            // meeting the overlap bounds counts as a hit; Region.op returns
                            // whether its result is non-empty.
                            for (i in 0 until nodeList.lastIndex) {
                                nodeRegion.set(
                                        nodeList[i].x.coerceAtMost(nodeList[i + 1].x),
                                        nodeList[i].y.coerceAtMost(nodeList[i + 1].y),
                                        nodeList[i].x.coerceAtLeast(nodeList[i + 1].x),
                                        nodeList[i].y.coerceAtLeast(nodeList[i + 1].y)
                                )
                                isTouch = nodeRegion.op(
                                        mixRegion,
                                        Region.Op.INTERSECT
                                )
                                if (isTouch) {
                                    break
                                }
                            }
                        } else {
                            // A single point is widened to a 6 by 6 box.
                            val node = aiPath.pointList.first()
                            nodeRegion.set(
                                    node.x - 3,
                                    node.y - 3,
                                    node.x + 3,
                                    node.y + 3
                            )
                            isTouch = nodeRegion.op(
                                    mixRegion,
                                    Region.Op.INTERSECT
                            )
                        }
                    }
                }
            }
        }
        Log.d(TAG, "isTouch = $isTouch")
        Log.d(TAG, " - - - - - - - - - - - - - -")
        return isTouch
    }

    /**
     * Steps the index back by one and rebuilds the shown strokes from mBasePathList plus entries 0
     * through the index. With three entries at index 2, undo replays entries 0 and 1. At index -1
     * only the baseline remains and further undo returns early.
     */
    @Synchronized
    fun undo() {
        if (mOperationIndex < 0) {
            return
        }
        mOperationIndex--
        val list = mutableListOf<AiPath>().apply { addAll(mBasePathList) }
        if (mOperationIndex >= 0) {
            for (i in 0..mOperationIndex) {
                if (mOperationList[i].first) {
                    list.addAll(mOperationList[i].second)
                } else {
                    list.removeAll(mOperationList[i].second)
                }
            }
        }
        mPathList.clear()
        mPathList.addAll(list)
        operationEnableListener?.invoke(
                (mOperationIndex >= 0),
                (mOperationIndex != mOperationList.lastIndex)
        )
    }

    /**
     * Moves the index forward by one and replays the same way; at the last entry it returns early.
     */
    @Synchronized
    fun redo() {
        if (mOperationIndex == mOperationList.lastIndex) {
            return
        }
        mOperationIndex++
        if (mOperationIndex < 0) {
            mOperationIndex = 0
        }
        val list = mutableListOf<AiPath>().apply { addAll(mBasePathList) }
        if (mOperationIndex >= 0) {
            for (i in 0..mOperationIndex) {
                if (mOperationList[i].first) {
                    list.addAll(mOperationList[i].second)
                } else {
                    list.removeAll(mOperationList[i].second)
                }
            }
        }
        mPathList.clear()
        mPathList.addAll(list)
        operationEnableListener?.invoke(
                (mOperationIndex >= 0),
                (mOperationIndex != mOperationList.lastIndex)
        )
    }

    /**
     * Records the removal of every shown stroke as one entry so that undo brings them all back; an
     * entry is recorded even when nothing is shown.
     */
    fun clearCanvas() {
        addOperationRemoveCurrentIndex(Pair(false, mutableListOf<AiPath>().apply { this.addAll(mPathList) }))
        mPathList.clear()
    }

    /**
     * Empties the history, the baseline and the shown strokes without recording an entry or
     * notifying the listener.
     */
    fun releaseCanvas() {
        mOperationList.clear()
        mBasePathList.clear()
        mPathList.clear()
    }

    /**
     * Rounds to whole pixels: 4 dp at density 2.75 gives 11.
     */
    private fun dpToPx(dpValue: Float): Float {
        return (dpValue * density).roundToInt().toFloat()
    }

    private val density: Float
        get() {
            return resources.displayMetrics.density
        }

    fun setOnOperationEnableListener(enable: ((undo: Boolean, redo: Boolean) -> Unit)?) {
        operationEnableListener = enable
    }

    fun setOnTouchEventListener(listener: TouchEventListener) {
        touchEventListener = listener
    }

    interface TouchEventListener {
        fun onTouchDown()
    }
}
