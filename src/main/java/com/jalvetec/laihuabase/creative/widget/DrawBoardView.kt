/*
 * A finger-drawing board that records each stroke as a Path and Paint pair in a per-layer list and
 * shows only the selected layer. A touch-down creates a stroke and appends it to the current layer
 * at once. Moves extend that same Path, and a lift drops the stroke if it is shorter than the
 * touch slop. Undo moves the current layer's last stroke onto a redo stack, and redo moves it
 * back. Every frame replays the strokes into an offscreen bitmap, which the constructors create
 * after the first layout pass.
 */
package com.jalvetec.laihuabase.creative.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver

//涂鸦画板
class DrawBoardView : View {
    private val TAG = DrawBoardView::class.java.simpleName
    /**
     * Read only when a stroke's paint is built, so a new colour or size affects only strokes
     * started afterwards.
     */
    var color: Int = Color.BLACK
    var paintSize: Float = 10f
    /**
     * Shares its Path object with the entry stored in the layer, so segments appended here appear
     * in the saved stroke.
     */
    private var drawingPath = DrawPath() //正在绘制的路径
    /**
     * Redo stack filled by revoke and emptied by a new stroke or by clear; one stack serves all
     * layers.
     */
    private var pathCache = ArrayList<DrawPath>()  //被撤消的路径缓存

    lateinit var drawBitmap: Bitmap
    lateinit var drawCanvas: Canvas

    var currentLayer: Int = 0

    var model: DrawModel = DrawModel.DRAW

    val layers: ArrayList<Layer> = arrayListOf(Layer())

    enum class DrawModel {
        CLEAR, DRAW
    }

    constructor(context: Context) : super(context) {
        // Builds the bitmap at the laid-out size once, then removes itself, so later size changes
        // keep the first bitmap.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                drawCanvas = Canvas(drawBitmap)
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (drawCanvas == null) return
        // Strokes are replayed into the offscreen bitmap rather than onto the view's canvas, so
        // DST_IN erase strokes clear only earlier strokes in the bitmap.
        drawBitmap.eraseColor(Color.TRANSPARENT)
        for (path in layers[currentLayer].drawPaths) {
            drawCanvas.drawPath(path.path, path.paint)
        }
        // The paint getter returns a fresh stroke paint here, used only to copy the bitmap onto
        // the view.
        canvas.drawBitmap(drawBitmap, 0f, 0f, paint)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                drawCanvas = Canvas(drawBitmap)
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                drawCanvas = Canvas(drawBitmap)
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    private var mLastTouchX: Float = 0f
    private var mLastTouchY: Float = 0f
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.actionMasked
        val x = ev.x
        val y = ev.y

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // Starting a new stroke discards the redo history.
                pathCache.clear()
                producePath(x, y)
                mLastTouchX = x
                mLastTouchY = y
            }

            MotionEvent.ACTION_MOVE -> {
                // Each move adds a quadratic segment with the previous sample as control point and
                // the current sample as end point.
                drawingPath.path.quadTo(mLastTouchX, mLastTouchY, x, y)
                invalidate()
                mLastTouchX = x
                mLastTouchY = y
            }
            MotionEvent.ACTION_UP -> {
                val measure = PathMeasure(drawingPath.path, false)
                val length = measure.length
                // Taps are discarded: with a slop of 24 px, a stroke measuring 5 px is removed
                // from the layer.
                if (length < mTouchSlop) {
                    layers[currentLayer].drawPaths.removeAt(layers[currentLayer].drawPaths.size - 1)
                }
                // Detaches the stored stroke; it keeps its own reference to the finished Path.
                drawingPath = DrawPath()
            }
        }
        return true
    }


    /**
     * Lazy because the value needs the view's context and is read only on touch-up.
     */
    val mTouchSlop: Int by lazy {
        ViewConfiguration.get(context).scaledTouchSlop
    }

    private fun producePath(x: Float, y: Float) {
        drawingPath = DrawPath()
        // The paint is chosen once per stroke, so switching model mid-stroke has no effect until
        // the next touch-down.
        drawingPath.paint = if (model == DrawModel.DRAW) paint else getClearPaint()
        drawingPath.model = model
        drawingPath.path.moveTo(x, y)
        addPath()
    }

    /**
     * The index is not checked, so it must name an existing layer or the next onDraw fails.
     */
    fun setLayer(current: Int) {
        currentLayer = current
        invalidate()
    }

    /**
     * The new entry wraps the same Path and Paint objects, not copies.
     */
    private fun addPath() {
        val drawPath = DrawPath()
        drawPath.path = drawingPath.path
        drawPath.paint = drawingPath.paint
        drawPath.model = drawingPath.model
        layers[currentLayer].drawPaths.add(drawPath)
    }


    /**
     * Builds a new Paint on each access from the current colour and size.
     */
    val paint: Paint
        get() {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.strokeWidth = paintSize.toFloat()
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.color = color
            return paint
        }

    /**
     * DST_IN keeps the destination only where the source is opaque, so this alpha-0 stroke makes
     * pixels transparent along a fixed 30 px width.
     */
    fun getClearPaint(): Paint {
        val clearPaint = Paint()
        clearPaint.style = Paint.Style.STROKE
        clearPaint.strokeWidth = 30f
        clearPaint.color = Color.RED
        clearPaint.alpha = 0
        clearPaint.strokeCap = Paint.Cap.ROUND
        clearPaint.strokeJoin = Paint.Join.ROUND
        clearPaint.isDither = true
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        return clearPaint
    }

    /**
     * 撤销
     */
    fun revoke() {
        if (layers[currentLayer].drawPaths == null || layers[currentLayer].drawPaths.isEmpty()) {
            return
        }
        // The removed stroke goes onto the redo stack, not away.
        val drawPath = layers[currentLayer].drawPaths.removeAt(layers[currentLayer].drawPaths.size - 1)
        invalidate()
        pathCache.add(drawPath)
    }

    /**
     * 复制图层
     */
    fun cloneLayer() {
        val layer = Layer()
        // Shallow copy: the new list holds the same DrawPath objects, and the current layer is not
        // changed.
        layer.drawPaths = layers[currentLayer].drawPaths.clone() as ArrayList<DrawPath>
        layers.add(layer)
    }

    /**
     * 取消撤销
     */
    fun unrevoke() {
        if (pathCache == null || pathCache.isEmpty()) {
            return
        }
        val drawPath = pathCache.removeAt(pathCache.size - 1)
        // Restores into whichever layer is current now.
        layers[currentLayer].drawPaths.add(drawPath)
        invalidate()
    }

    /**
     * 清空画板
     */
    fun clear() {
        // Affects only the current layer; other layers keep their strokes.
        val drawPath = layers[currentLayer].drawPaths
        drawPath.clear()
        pathCache.clear()
        invalidate()
    }

    class DrawPath {
        var path: Path = Path()
        var paint: Paint = Paint()
        var model: DrawModel = DrawModel.DRAW
    }

    fun createNewLayer() {
        val layer = Layer()
        layers.add(layer)
        // The new layer becomes current and is shown empty.
        setLayer(layers.size - 1)
    }

    class Layer {
        var drawPaths: ArrayList<DrawPath> = ArrayList()
    }
}
