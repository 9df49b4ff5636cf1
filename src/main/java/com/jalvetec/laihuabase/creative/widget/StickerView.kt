/*
 * Draws an editing frame, handles and a row of action icons around a sprite's box, and turns touch
 * gestures into moves, rotations and scales of that box or into icon clicks. The box is viewBox
 * mapped through viewMatrix. setData loads both, with the rotation, from the sprite's localData,
 * and rotations and scales write back to localData. drawRect paints the frame only while isEdit is
 * set. onTouchEvent records which handle, icon or body area the press landed on, applies moves
 * while the finger drags, and on release either reports a tap to OnHandleClickListener or clears
 * the hit flags.
 */
package com.jalvetec.laihuabase.creative.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import com.android.laihuabase.R
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.xlog.JalvetecLogger

/**
 * Open so subclasses can reach viewBox, viewMatrix, showReplaceBtn's setter and isSpriteInit;
 * onDraw here only calls super, so drawRect paints only when some caller passes it a canvas.
 */
open class StickerView : View {

    /**
     * Kotlin runs the property initializers before any secondary constructor body, so
     * rectStrokePaint and mIconPaint already exist when init writes into them.
     */
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        init(context, attrs)
    }

    val TAG = "StickerView"

    /**
     * lateinit, so setData must run before any rotate or scale, because postRotate and both
     * postScale methods write into mSprite.localData and would throw
     * UninitializedPropertyAccessException otherwise.
     */
    lateinit var mSprite: Sprite

    /**
     * Side length in pixels of every icon and handle square, used both for drawing and for hit
     * tests; at a density of 3 this is 90.
     */
    private var mIconWidth = ViewUtils.dip2px(30f)

    /**
     * attrs is null for the one-argument constructor, so every styled value falls back to the
     * defaults given here.
     */
    private fun init(context: Context, attrs: AttributeSet? = null) {
        val typedArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.StickerView, 0, 0)
        try {
            resizeDrawableRes = typedArray.getResourceId(
                R.styleable.StickerView_resize_icon_res,
                R.drawable.icon_scale_thumb_normal
            )
            rectStrokePaint.color =
                typedArray.getColor(R.styleable.StickerView_stroke_color, Color.parseColor("#504f4f"))
            rectStrokePaint.strokeWidth =
                typedArray.getDimension(R.styleable.StickerView_stroke_width, 3f)
            rectStrokePaint.isAntiAlias = true
            rectStrokePaint.isDither = true
            rectStrokePaint.style = Paint.Style.STROKE
            // Dash of 10 pixels drawn, then 5 pixels skipped, starting at phase 0.
            rectStrokePaint.pathEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            mIconPaint.isAntiAlias = true
        } finally {
            // Done in finally so the TypedArray is returned even if reading an attribute throws.
            typedArray.recycle()
        }
    }

    /**
     *  控制显示
     *  是否是自己对自己的控制
     *  是否是别人对自己的控制
     */
    enum class ShowRectType {
        SELF,
        OTHER
    }

    var onDrawListener: ((Sprite, Boolean, Boolean) -> Unit)? = null
    /**
     * Called with this view when a tap lands on the body of a sticker that is already in edit
     * mode.
     */
    var doubleSelectListener: ((View) -> Unit)? = null

    //rect
    val rectStrokePaint = Paint()
    var mShowRectType = ShowRectType.SELF

    /**
     * Matrix相关
     */
    protected var viewBox = RectF(0f, 0f, 500f, 500f)
    protected var viewMatrix = Matrix()
    /**
     * Pivot for rotation and scaling, set on ACTION_DOWN by midPointToStartPoint and left
     * unchanged until the next press.
     */
    var midpoint = PointF()
    /**
     * Updated on every drag step, so each ACTION_MOVE translates by the distance moved since the
     * previous event.
     */
    var lastPoint = PointF()
    /**
     * Fixed at ACTION_DOWN and compared with the release point to decide whether the gesture
     * counts as a tap.
     */
    var startPoint = PointF()
    /**
     * Milliseconds from System.currentTimeMillis; the gap between downTime and upTime must stay
     * under 250 for a tap.
     */
    var downTime = 0L
    var upTime = 0L

    //旋转缩放
    var lastRotateDegree = 0f
    /**
     * Finger distance at the previous step, to midpoint for the corner handle or to the opposite
     * edge's midpoint for a side handle; each step divides the new distance by it to get an
     * incremental scale.
     */
    var lastLength = 0f
    /**
     * Running total of all rotations applied through postRotate. The icon placement and the
     * one-axis scaling rely on it to undo or reapply the box's tilt.
     */
    var currentRotateDegree = 0f
    var currentScaleX = 1f
    var currentScaleY = 1f

    //判断是否可以在选中的状态下移动、缩放和旋转
    var isEdit = false

    //是否可以拖拽
    var isDrag = false

    //是否在缩放中
    var isInResize = false

    //是否在竖屏切横屏宽中
    private var isInLeftCenterResize = false

    //是否在横屏切竖屏宽中
    var isInRightCenterResize = false

    //是否在竖屏切横屏高中
    var isInTopCenterResize = false

    //是否在竖屏切横屏高中
    var isInBottomCenterResize = false

    //是否在矩形框中
    var isInRect = false
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; the icon row is hidden while it is
     * set.
     */
    var isTouching = false

    /**
     * 操作按钮相关
     */
    var resizeDrawableRes = R.drawable.icon_scale_thumb_normal

    var replaceDrawableRes = R.drawable.icon_replace

    var timeDrawableRes = R.drawable.icon_time

    var handAnimDrawableRes = R.drawable.icon_enter_scene_anim

    var setTopDrawableRes = R.drawable.icon_set_top

    var deleteDrawableRes = R.drawable.icon_delete_element
    var showReplaceBtn = true
        protected set

    //图标展示在最上方还是最下方
    var iconDrawableGravity = Gravity.TOP

    //是否点在替换按钮上
    var isInReplace = false

    //是否点在时间按钮上
    var isInTime = false

    //是否点在入场动画按钮上
    var isInHandAnim = false

    //是否点在置顶上
    var isInSetTop = false

    //是否点在删除按钮上
    var isInDelete = false

    /**
     * Holds the resource ids as they are when the view is built. The list order fixes the icon
     * slots: replace, entry animation, time, set top, delete.
     */
    private val mIconArray =
        arrayListOf(replaceDrawableRes, handAnimDrawableRes, timeDrawableRes, setTopDrawableRes, deleteDrawableRes)

    private var viewScale = 1f

    //图标Paint
    val mIconPaint = Paint()

    var onHandleClickListener: OnHandleClickListener? = null

    /**
     * Takes viewbox, matrix, rotate and showReplaceBtn from the sprite's localData. currentScaleX
     * and currentScaleY are not reset here.
     */
    fun setData(model: Sprite) {
        mSprite = model
        val localData = model.localData
        viewBox = localData.viewbox
        viewMatrix = localData.matrix
        currentRotateDegree = localData.rotate
        showReplaceBtn = localData.showReplaceBtn
    }

    //是否开启横竖屏缩放
    var isEnableLandscapeOrPortraitOrientationScaling = true

    /**
     * Draws the four dashed edges, then the resize icon, then solid handle dots, then the icon
     * row, all in view coordinates taken from the mapped vertices. Edges join vertex pairs 0–2,
     * 0–4, 2–6 and 4–6, so vertices 0 and 6 are diagonal, as are 2 and 4.
     */
    fun drawRect(canvas: Canvas) {
        if (isEdit) {
            canvas.save()
            val vertexs = FloatArray(8)
            MatrixUtils.getVertexPoints(vertexs, viewMatrix, viewBox)
            // Restores stroke and dash here, because the previous call ended with FILL and no path
            // effect.
            rectStrokePaint.style = Paint.Style.STROKE
            rectStrokePaint.pathEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
            canvas.drawLine(vertexs[0], vertexs[1], vertexs[2], vertexs[3], rectStrokePaint)
            canvas.drawLine(vertexs[0], vertexs[1], vertexs[4], vertexs[5], rectStrokePaint)
            canvas.drawLine(vertexs[2], vertexs[3], vertexs[6], vertexs[7], rectStrokePaint)
            canvas.drawLine(vertexs[4], vertexs[5], vertexs[6], vertexs[7], rectStrokePaint)
            // The handle dots below are filled and undashed.
            rectStrokePaint.style = Paint.Style.FILL
            rectStrokePaint.pathEffect = null

            // The resize icon is centred on vertex 6, diagonally across from vertex 0, so the
            // resize hit test in isInResize matches this spot.
            drawIcon(resizeDrawableRes, getResizeDrawableMatrix(vertexs), canvas)
            val bounds = getBounds(vertexs)
            // getBounds gives the strip the five icons would fill above vertex 0. If it fits fully
            // inside the view's height, the icons go on top; otherwise they go on the bottom. With
            // 90-pixel icons, no rotation and vertex 0 at y = 50, the strip spans y = -40 to 50,
            // so top is below 0 and BOTTOM is chosen.
            iconDrawableGravity =
                if ((bounds.top > 0 && bounds.bottom < height)) Gravity.TOP else Gravity.BOTTOM
            if (isEnableLandscapeOrPortraitOrientationScaling) {

                //画左侧操作缩放icon
                canvas.drawCircle(
                    MatrixUtils.getPointByMatrix(
                        viewMatrix, 0f, viewBox.height() * 1f / 2
                    ).x, MatrixUtils.getPointByMatrix(
                        viewMatrix, 0f, viewBox.height() * 1f / 2
                    ).y,
                    ViewUtils.dip2px(5f).toFloat(),
                    rectStrokePaint
                )
                //画右侧操作缩放icon
                canvas.drawCircle(
                    MatrixUtils.getPointByMatrix(
                        viewMatrix, viewBox.width(), viewBox.height() * 1f / 2
                    ).x, MatrixUtils.getPointByMatrix(
                        viewMatrix, viewBox.width(), viewBox.height() * 1f / 2
                    ).y,
                    ViewUtils.dip2px(5f).toFloat(),
                    rectStrokePaint
                )

                // The mid-edge handle goes on the side away from the icon row: on top when the
                // icons sit at the bottom, and on the bottom when they sit at the top.
                // isInTopCenterResize and isInBottomCenterResize apply the same rule.
                if (iconDrawableGravity == Gravity.BOTTOM) {
                    //把操作缩放icon放在上方
                    //画头部操作缩放icon
                    canvas.drawCircle(
                        MatrixUtils.getPointByMatrix(
                            viewMatrix, viewBox.width() / 2, 0f
                        ).x, MatrixUtils.getPointByMatrix(
                            viewMatrix, viewBox.width() / 2, 0f
                        ).y,
                        ViewUtils.dip2px(5f).toFloat(),
                        rectStrokePaint
                    )
                } else {
                    //画底部操作缩放icon
                    canvas.drawCircle(
                        MatrixUtils.getPointByMatrix(
                            viewMatrix, viewBox.width() / 2, viewBox.height()
                        ).x, MatrixUtils.getPointByMatrix(
                            viewMatrix, viewBox.width() / 2, viewBox.height()
                        ).y,
                        ViewUtils.dip2px(5f).toFloat(),
                        rectStrokePaint
                    )
                }
            } else {
                // With one-axis scaling off, dots mark the three corners other than vertex 6,
                // which holds the resize icon; none of these dots has a hit test.
                canvas.drawCircle(
                    vertexs[0], vertexs[1], ViewUtils.dip2px(5f).toFloat(), rectStrokePaint
                )
                canvas.drawCircle(
                    vertexs[2], vertexs[3], ViewUtils.dip2px(5f).toFloat(), rectStrokePaint
                )
                canvas.drawCircle(
                    vertexs[4], vertexs[5], ViewUtils.dip2px(5f).toFloat(), rectStrokePaint
                )
            }
            // Icons are hidden during a gesture; ACTION_UP and ACTION_CANCEL invalidate after
            // clearing isTouching, so the icons reappear.
            if (!isTouching) {
                var index = 0
                for (icon in mIconArray) {
                    // A hidden replace icon takes no slot, so the icons that follow shift left
                    // with no gap; getIconIndex skips it the same way so hit areas stay aligned.
                    if (!showReplaceBtn && icon == replaceDrawableRes) {
                        continue
                    }
                    val matrix =
                        if (iconDrawableGravity == Gravity.TOP) getTopDrawableMatrix(vertexs, index) else getBottomDrawableMatrix(
                            vertexs,
                            index
                        )
                    drawIcon(icon, matrix, canvas)
                    index++
                }
            }
            canvas.restore()
        }
    }

    /**
     * Non-positive ids draw nothing. The bitmap is requested from LhBitmapManager at mIconWidth
     * square, the same square used by the hit tests.
     */
    private fun drawIcon(resId: Int, matrix: Matrix, canvas: Canvas) {
        if (resId <= 0) {
            return
        }
        val iconBitmap = LhBitmapManager.getBitmap(context, resId, mIconWidth, mIconWidth)
        canvas.drawBitmap(iconBitmap, matrix, mIconPaint)
    }

    /**
     * Maps a rectangle five icons wide and one icon tall, placed with its bottom-left at vertex 0
     * and rotated with the box about vertex 0, into view coordinates; the result is the
     * axis-aligned box around it.
     */
    private fun getBounds(vertexs: FloatArray): RectF {

        val bounds = RectF(0f, 0f, mIconWidth * 5f, mIconWidth * 1f)
        val matrix = RectF()
        val tmpMatrix = Matrix()
        tmpMatrix.postTranslate(vertexs[0], vertexs[1] - mIconWidth)
        tmpMatrix.postRotate(currentRotateDegree, vertexs[0], vertexs[1])
        tmpMatrix.mapRect(matrix, bounds)
        return matrix
    }

    /**
     * Resize handle placement, shared by drawRect for drawing and by isInResize for hit testing.
     */
    private fun getResizeDrawableMatrix(vertexs: FloatArray): Matrix {
        return createTempMatrix(
            PointF(
                vertexs[6], vertexs[7]
            )
        )
    }

    /**
     * Hit area for the left mid-edge handle, at local point (0, height/2) mapped through
     * viewMatrix.
     */
    private fun getLeftLandscapeOrientationDrawableMatrix(): Matrix {
        return createTempMatrix(
            MatrixUtils.getPointByMatrix(
                viewMatrix, 0f, viewBox.height() * 1f / 2
            )
        )
    }

    private fun getRightLandscapeOrientationDrawableMatrix(): Matrix {
        return createTempMatrix(
            MatrixUtils.getPointByMatrix(
                viewMatrix, viewBox.width(), viewBox.height() * 1f / 2
            )
        )
    }

    private fun getBottomPortraitOrientationDrawableMatrix(): Matrix {
        return createTempMatrix(
            MatrixUtils.getPointByMatrix(
                viewMatrix, viewBox.width() / 2, viewBox.height()
            )
        )
    }

    private fun getTopPortraitOrientationDrawableMatrix(): Matrix {
        return createTempMatrix(
            MatrixUtils.getPointByMatrix(
                viewMatrix, viewBox.width() / 2, 0f
            )
        )
    }

    /**
     * Centres an icon-sized square on point, then turns it by the box rotation about that point.
     * With point (300, 400) and a 90-pixel icon, the square's origin goes to (255, 355) before
     * rotating.
     */
    private fun createTempMatrix(point: PointF): Matrix {
        val tmpMatrix = Matrix()
        tmpMatrix.postTranslate(
            point.x - (mIconWidth * 1.0f / 2),
            point.y - (mIconWidth / 2)
        )
        tmpMatrix.postRotate(currentRotateDegree, point.x, point.y)
        return tmpMatrix
    }

    /**
     * Slot position steps right by an icon width plus 10 pixels, and the row sits icon width plus
     * 10 above vertex 0, all turned with the box about vertex 0. With 90-pixel icons, slot 2
     * starts at vertex 0 plus (200, -100). isInTopDrawable repeats this placement.
     */
    private fun getTopDrawableMatrix(vertexs: FloatArray, position: Int): Matrix {
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("currentRotateDegree => $currentRotateDegree")
        val matrix = Matrix()
        matrix.postTranslate(
            vertexs[0] + (position * mIconWidth) + (position * 10), vertexs[1] - mIconWidth - 10
        )
        matrix.postRotate(currentRotateDegree, vertexs[0], vertexs[1])
        return matrix
    }

    /**
     * Bottom slots start at vertex 4 and step by one icon width with no gap. The row drops to 1.5
     * icon widths plus 10 below vertex 4 once the absolute rotation total exceeds 90 degrees.
     * isInBottomDrawable repeats this placement exactly.
     */
    private fun getBottomDrawableMatrix(vertexs: FloatArray, position: Int): Matrix {
        val matrix = Matrix()
        if (Math.abs(currentRotateDegree) > 90) {
            matrix.postTranslate(vertexs[4] + position * mIconWidth, vertexs[5] + mIconWidth * 1.5f + 10)
        } else {
            matrix.postTranslate(vertexs[4] + position * mIconWidth, vertexs[5] + mIconWidth / 2)
        }
        matrix.postRotate(currentRotateDegree, vertexs[4], vertexs[5] + mIconWidth / 2)
        return matrix
    }

    /**
     * Uses event.action rather than the masked action, so secondary-pointer down and up events
     * fall to the else branch. Only pointer 0's coordinates are read anywhere.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isDrag) {
            return false
        }
        return when (event.action) {
            // Returning false here, when nothing was hit, makes Android stop sending the rest of
            // this gesture to the view.
            MotionEvent.ACTION_DOWN -> onDown(event)
            MotionEvent.ACTION_MOVE -> {
                onMove(event)
                true
            }
            MotionEvent.ACTION_UP -> {
                upTime = System.currentTimeMillis()
                isTouching = false
                // A tap means pointer 0 moved less than 10 pixels on each axis and was held under
                // 250 ms. The hit flags are checked in the order onDown set them, so at most one
                // action fires.
                if (Math.abs(event.getX(0) - startPoint.x) < 10 && Math.abs(event.getY(0) - startPoint.y) < 10 && upTime - downTime < 250) {
                    if (isInReplace) {
                        onHandleClickListener?.replaceClick()
                    } else if (isInTime) {
                        onHandleClickListener?.timeAnimClick()
                    } else if (isInHandAnim) {
                        onHandleClickListener?.handAnimClick()
                    } else if (isInSetTop) {
                        onHandleClickListener?.setTopClick()
                    } else if (isInDelete) {
                        onHandleClickListener?.deleteClick()
                    } else if (isInRect) {
                        // Selection through a body tap only happens inside a FrameLayout parent.
                        // Any other sibling StickerView in edit mode is switched off first, so at
                        // most one sticker under that parent shows its frame.
                        if (parent is FrameLayout) {

                            //判断是否有选中的边框有的话就不绘制
                            (parent as FrameLayout).let { frameLayout ->
                                for (i in 0 until frameLayout.childCount) {
                                    val view = frameLayout.getChildAt(i)
                                    if (view is StickerView &&
                                        view.isEdit &&
                                        view != this
                                    ) {
                                        view.isEdit = false
                                        view.invalidate()
                                    }
                                }
                            }
                            // The first tap selects and notifies materialSelected; a further tap
                            // on an already selected sticker goes to doubleSelectListener instead.
                            if (!isEdit) {
                                isEdit = true
                                onHandleClickListener?.materialSelected()
                            } else {
                                doubleSelectListener?.invoke(this)
                            }


                        }
                    }
                }
                Log.d(TAG, "edit = $isEdit")
                invalidate()
                // Cleared after every release so the next ACTION_DOWN starts with no stale handle
                // or icon flag.
                clearHitFlags()
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                isTouching = false
                clearHitFlags()
                invalidate()
                true
            }
            else -> {
                // Other actions are consumed without effect.
                true
            }
        }
    }

    /**
     * Stores both reference points, then tests targets in a fixed priority: corner resize, the
     * four side handles, the icons in slot order, then the body. The first match sets its flag, so
     * a press on a handle that overlaps the body resizes rather than drags.
     */
    private fun onDown(event: MotionEvent): Boolean {
        isTouching = true
        downTime = System.currentTimeMillis()
        lastPoint[event.getX(0)] = event.getY(0)
        startPoint[event.getX(0)] = event.getY(0)
        return when {
            //调整大小
            isInResize(event) -> {
                isInResize = true
                // Saves the finger angle, sets midpoint halfway between the corner vertex and the
                // finger, and takes the distance to it. These are the baselines onMove compares
                // against.
                lastRotateDegree = rotationToStartPoint(event)
                midPointToStartPoint(event)
                lastLength = diagonalLength(event)
                true
            }

            //横屏切换竖屏操作框 left
            isInLeftCenterResize(event) -> {
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("isInLeftCenterResize")
                // For a side handle, the baseline is the finger's distance to the midpoint of the
                // opposite edge, which stays fixed while scaling along this axis.
                isInLeftCenterResize = true
                midPointToStartPoint(event)

                // 手指距右边中心点距离
                lastLength = sideLength(
                    event, MatrixUtils.getPointByMatrix(
                        viewMatrix, viewBox.width(), viewBox.height() / 2
                    )
                )
                true
            }

            //横屏切换竖屏操作框 right
            isInRightCenterResize(event) -> {
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("isInRightCenterResize")
                isInRightCenterResize = true
                midPointToStartPoint(event)

                // 手指距左边中心点距离
                lastLength = sideLength(
                    event, MatrixUtils.getPointByMatrix(
                        viewMatrix, 0f, viewBox.height() / 2
                    )
                )
                true
            }

            //竖屏切换横屏操作框 top
            isInTopCenterResize(event) -> {
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("isInTopCenterResize")
                isInTopCenterResize = true
                midPointToStartPoint(event)

                // 手指距底部中心点距离
                lastLength = sideLength(
                    event, MatrixUtils.getPointByMatrix(
                        viewMatrix, viewBox.width() / 2, viewBox.height()
                    )
                )
                true
            }

            //竖屏切换横屏操作框 bottom
            isInBottomCenterResize(event) -> {
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("isInBottomCenterResize")
                isInBottomCenterResize = true
                midPointToStartPoint(event)

                // 手指距顶部中心点距离
                lastLength = sideLength(
                    event, MatrixUtils.getPointByMatrix(
                        viewMatrix, viewBox.width() / 2, 0f
                    )
                )
                true
            }

            // isInTopCenterResize and isInBottomCenterResize, evaluated just above, refresh
            // iconDrawableGravity from the current matrix, so these icon tests use up-to-date
            // placement.
            isInReplace(event) -> {
                isInReplace = true
                true
            }

            isInTime(event) -> {
                isInTime = true
                true
            }

            isInHandAnim(event) -> {
                isInHandAnim = true
                true
            }

            isInSetTop(event) -> {
                isInSetTop = true
                true
            }

            isInDelete(event) -> {
                isInDelete = true
                true
            }

            // The body is tested last. The flag is set even when isEdit is false, so a tap on an
            // unselected sticker can select it on ACTION_UP.
            isInRect(event) -> {
                isInRect = true
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * Resets every hit flag set by onDown; isTouching is handled by the callers.
     */
    private fun clearHitFlags() {
        isInReplace = false
        isInTime = false
        isInHandAnim = false
        isInSetTop = false
        isInDelete = false
        isInResize = false
        isInRect = false
        isInLeftCenterResize = false
        isInRightCenterResize = false
        isInBottomCenterResize = false
        isInTopCenterResize = false
    }

    /**
     * Does nothing unless the sticker is selected, so a first press on an unselected sticker
     * cannot move it. Exactly one branch runs, chosen by the flag onDown set.
     */
    private fun onMove(event: MotionEvent) {
        if (!isEdit) {
            return
        }
        when {
            isInResize -> {
                // Rotates by twice the change in finger angle measured from the corner vertex,
                // about midpoint. A move from 45 to 50 degrees turns the box 10 degrees.
                this.postRotate((rotationToStartPoint(event) - lastRotateDegree) * 2)
                lastRotateDegree = rotationToStartPoint(event)
                // Incremental ratio of finger-to-midpoint distances; going from 150 to 165 pixels
                // scales by 1.1, and lastLength becomes 165 for the next step.
                val scale = diagonalLength(event) / lastLength
                lastLength = diagonalLength(event)
                this.postScale(scale)
                this.invalidate()
            }

            //横屏切换竖屏操作框拖拽 left
            isInLeftCenterResize -> {
                // The anchor is the right edge's midpoint, so dragging the left handle stretches
                // or shrinks the width away from the fixed right side.
                val point = MatrixUtils.getPointByMatrix(
                    viewMatrix, viewBox.width(), viewBox.height() / 2
                )
                val scaleX = sideLength(event, point)
                postScale(event, point, scaleX / lastLength, 1f)
            }

            //横屏切换竖屏操作框拖拽 right
            isInRightCenterResize -> {
                val point = MatrixUtils.getPointByMatrix(
                    viewMatrix, 0f, viewBox.height() / 2
                )
                val scaleX = sideLength(event, point)
                postScale(event, point, scaleX / lastLength, 1f)
            }

            //横屏切换竖屏操作框拖拽 top
            isInTopCenterResize -> {
                val point = MatrixUtils.getPointByMatrix(
                    viewMatrix, viewBox.width() / 2, viewBox.height()
                )
                val scaleY = sideLength(event, point)
                postScale(event, point, 1f, scaleY / lastLength)
            }

            //横屏切换竖屏操作框拖拽 bottom
            isInBottomCenterResize -> {
                val point = MatrixUtils.getPointByMatrix(
                    viewMatrix, viewBox.width() / 2, 0f
                )
                val scaleY = sideLength(event, point)
                postScale(event, point, 1f, scaleY / lastLength)
            }

            // Translation works in view pixels after all other transforms, so the box follows the
            // finger whatever its rotation or scale.
            isInRect -> {
                val x = event.getX(0)
                val y = event.getY(0)
                viewMatrix.postTranslate(x - lastPoint.x, y - lastPoint.y)
                lastPoint.set(x, y)
                this.invalidate()
            }
        }
    }

    /**
     * 功能: 上下左右单向缩放
     * 思路: 先转回未旋转的角度再缩放，缩放后再旋转回原有角度
     */
    private fun postScale(event: MotionEvent, point: PointF, scaleX: Float, scaleY: Float) {
        // lastLength is stored first, so the ratio passed in was already computed against the
        // previous value. If the finger went from 200 to 220 pixels from the anchor, the scale is
        // 1.1.
        this.lastLength = sideLength(event, point)
        // The same rotation about midpoint is undone here and redone below, so any pivot would
        // cancel out; midpoint is simply the one already at hand.
        viewMatrix.postRotate(-currentRotateDegree, midpoint.x, midpoint.y)
        val pivot = floatArrayOf(point.x, point.y)
        val unrotate = Matrix()
        // The anchor is unrotated the same way, so the scale pivots on where that edge midpoint
        // lies in the untilted frame.
        unrotate.setRotate(-currentRotateDegree, midpoint.x, midpoint.y)
        unrotate.mapPoints(pivot)
        // Scaling happens while the box is untilted, so scaleX stretches only the box's own width
        // and scaleY only its height.
        viewMatrix.postScale(scaleX, scaleY, pivot[0], pivot[1])
        this@StickerView.currentScaleX *= scaleX
        this@StickerView.currentScaleY *= scaleY
        this@StickerView.mSprite.localData.scaleX = this@StickerView.currentScaleX
        this@StickerView.mSprite.localData.scaleY = this@StickerView.currentScaleY
        // Restores the tilt removed above, leaving currentRotateDegree unchanged.
        viewMatrix.postRotate(
            currentRotateDegree, midpoint.x, midpoint.y
        )
        invalidate()
    }

    private fun isInRect(event: MotionEvent): Boolean {
        return isInMatrix(event, viewMatrix, viewBox)
    }

    /**
     * Rebuilds the vertices from the current matrix so the hit square matches the resize icon as
     * drawn at vertex 6.
     */
    private fun isInResize(event: MotionEvent): Boolean {
        if (!isEdit) return false
        val vertexs = FloatArray(8)
        MatrixUtils.getVertexPoints(vertexs, viewMatrix, viewBox)
        val mIconRectF = RectF(0f, 0f, mIconWidth.toFloat(), mIconWidth.toFloat())
        return isInMatrix(event, getResizeDrawableMatrix(vertexs), mIconRectF)
    }

    /**
     * Both the edit state and the one-axis scaling switch must be on, as drawRect also requires
     * for drawing these handles.
     */
    private fun isInLeftCenterResize(event: MotionEvent): Boolean {
        if (!isEdit) return false
        if (!isEnableLandscapeOrPortraitOrientationScaling) return false
        val mIconRectF = RectF(0f, 0f, mIconWidth.toFloat(), mIconWidth.toFloat())
        return isInMatrix(event, getLeftLandscapeOrientationDrawableMatrix(), mIconRectF)
    }

    private fun isInRightCenterResize(event: MotionEvent): Boolean {
        if (!isEdit) return false
        if (!isEnableLandscapeOrPortraitOrientationScaling) return false
        val mIconRectF = RectF(0f, 0f, mIconWidth.toFloat(), mIconWidth.toFloat())
        return isInMatrix(event, getRightLandscapeOrientationDrawableMatrix(), mIconRectF)
    }

    /**
     * Recomputes iconDrawableGravity as drawRect does, since the matrix may have changed since the
     * last draw; this side effect is then used by the icon tests that follow in onDown.
     */
    private fun isInTopCenterResize(event: MotionEvent): Boolean {

        val vertexs = FloatArray(8)
        MatrixUtils.getVertexPoints(vertexs, viewMatrix, viewBox)
        val bounds = getBounds(vertexs)

        iconDrawableGravity =
            if ((bounds.top > 0 && bounds.bottom < height)) Gravity.TOP else Gravity.BOTTOM

        // Hit-tested only when the icons sit at the bottom, the only case in which drawRect draws
        // the top dot.
        return if (!isEdit || !isEnableLandscapeOrPortraitOrientationScaling || iconDrawableGravity == Gravity.TOP) false else
            isInMatrix(event, getTopPortraitOrientationDrawableMatrix(),
                RectF(0f, 0f, mIconWidth.toFloat(), mIconWidth.toFloat())
            )
    }

    private fun isInBottomCenterResize(event: MotionEvent): Boolean {

        val vertexs = FloatArray(8)
        MatrixUtils.getVertexPoints(vertexs, viewMatrix, viewBox)
        val bounds = getBounds(vertexs)

        iconDrawableGravity =
            if ((bounds.top > 0 && bounds.bottom < height)) Gravity.TOP else Gravity.BOTTOM

        // Mirror of the top test: only live when the icons are on top.
        return if (!isEdit || !isEnableLandscapeOrPortraitOrientationScaling || iconDrawableGravity == Gravity.BOTTOM) false else
            isInMatrix(event, getBottomPortraitOrientationDrawableMatrix(),
                RectF(0f, 0f, mIconWidth.toFloat(), mIconWidth.toFloat())
            )
    }

    /**
     * Counts the visible icons before resId, skipping a hidden replace icon, as drawRect does. An
     * id not in the list gets the count of all visible icons.
     */
    private fun getIconIndex(resId: Int): Int {
        var index = 0
        for (icon in mIconArray) {
            if (!showReplaceBtn && icon == replaceDrawableRes) {
                continue
            }
            if (icon == resId) {
                break
            }
            index++
        }
        return index
    }

    /**
     * Returns false while the replace icon is hidden, so getIconIndex is never asked for a skipped
     * icon.
     */
    private fun isInReplace(event: MotionEvent): Boolean {
        if (!isEdit) return false
        if (!showReplaceBtn) return false
        val replaceIndex = getIconIndex(replaceDrawableRes)
        return if (iconDrawableGravity == Gravity.TOP) isInTopDrawable(
            event,
            replaceIndex
        ) else isInBottomDrawable(event, replaceIndex)
    }

    private fun isInTime(event: MotionEvent): Boolean {
        if (!isEdit) return false
        val timeIndex = getIconIndex(timeDrawableRes)
        return if (iconDrawableGravity == Gravity.TOP) isInTopDrawable(
            event,
            timeIndex
        ) else isInBottomDrawable(event, timeIndex)
    }

    private fun isInHandAnim(event: MotionEvent): Boolean {
        if (!isEdit) return false
        val handIndex = getIconIndex(handAnimDrawableRes)
        return if (iconDrawableGravity == Gravity.TOP) isInTopDrawable(
            event,
            handIndex
        ) else isInBottomDrawable(event, handIndex)
    }

    private fun isInSetTop(event: MotionEvent): Boolean {
        if (!isEdit) return false
        val setTopIndex = getIconIndex(setTopDrawableRes)
        return if (iconDrawableGravity == Gravity.TOP) isInTopDrawable(
            event,
            setTopIndex
        ) else isInBottomDrawable(event, setTopIndex)
    }

    private fun isInDelete(event: MotionEvent): Boolean {
        if (!isEdit) return false
        val deleteIndex = getIconIndex(deleteDrawableRes)
        return if (iconDrawableGravity == Gravity.TOP) isInTopDrawable(
            event,
            deleteIndex
        ) else isInBottomDrawable(event, deleteIndex)
    }

    /**
     * Builds the same transform as getTopDrawableMatrix for this slot and tests the finger against
     * an icon-sized square under it.
     */
    private fun isInTopDrawable(event: MotionEvent, position: Int): Boolean {
        val vertexs = FloatArray(8)
        MatrixUtils.getVertexPoints(vertexs, viewMatrix, viewBox)
        val mIconRectF = RectF(0f, 0f, mIconWidth.toFloat(), mIconWidth.toFloat())
        val tmpMatrix = Matrix()
        tmpMatrix.reset()
        // same placement as getTopDrawableMatrix so the hit area matches the drawn icon
        tmpMatrix.postTranslate(
            vertexs[0] + (position * mIconWidth) + (position * 10), vertexs[1] - mIconWidth - 10
        )
        tmpMatrix.postRotate(currentRotateDegree, vertexs[0], vertexs[1])

        return isInMatrix(event, tmpMatrix, mIconRectF)
    }

    /**
     * Gives the x and y of the slot's top-left corner before the rotation that
     * getTopDrawableMatrix applies, so it matches the drawn icon only when currentRotateDegree is
     * 0.
     */
    fun getTopDrawableRect(position: Int): FloatArray {
        val rect = FloatArray(2)
        val vertexs = FloatArray(8)
        MatrixUtils.getVertexPoints(vertexs, viewMatrix, viewBox)
        rect[0] = vertexs[0] + (position * mIconWidth) + (position * 10)
        rect[1] = vertexs[1] - mIconWidth - 10
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("getTopDrawableRect Width => ${rect[0]} Height => ${rect[1]}")
        return rect
    }

    /**
     * Both entries equal mIconWidth, since each icon is drawn as a square.
     */
    fun getTopIconSize(): FloatArray {
        val iconSize = FloatArray(2)

        iconSize[0] = mIconWidth.toFloat()
        iconSize[1] = mIconWidth.toFloat()

        return iconSize
    }

    /**
     * Rebuilds getBottomDrawableMatrix's transform, including the extra drop past 90 degrees, so
     * taps land where the icon is drawn.
     */
    private fun isInBottomDrawable(event: MotionEvent, position: Int): Boolean {
        val vertexs = FloatArray(8)
        MatrixUtils.getVertexPoints(vertexs, viewMatrix, viewBox)
        val mIconRectF = RectF(0f, 0f, mIconWidth.toFloat(), mIconWidth.toFloat())
        val tmpMatrix = Matrix()
        tmpMatrix.reset()
        if (Math.abs(currentRotateDegree) > 90) {
            tmpMatrix.postTranslate(
                vertexs[4] + position * mIconWidth,
                vertexs[5] + mIconWidth * 1.5f + 10
            )
        } else {
            tmpMatrix.postTranslate(
                vertexs[4] + position * mIconWidth,
                vertexs[5] + mIconWidth / 2
            )
        }
        tmpMatrix.postRotate(
            currentRotateDegree,
            vertexs[4],
            vertexs[5] + mIconWidth / 2
        )
        return isInMatrix(event, tmpMatrix, mIconRectF)
    }

    /**
     * Every hit test goes through here with pointer 0 and defers the mapping test to
     * MatrixUtils.isInRectByMatrixOfPoint.
     */
    private fun isInMatrix(
        event: MotionEvent, matrix: Matrix, rect: RectF
    ): Boolean {
        return MatrixUtils.isInRectByMatrixOfPoint(
            matrix, rect, event.getX(0), event.getY(0)
        )
    }

    /**
     * Angle in degrees of the vector from the corner vertex to the finger; atan2 keeps it between
     * -180 and 180.
     */
    private fun rotationToStartPoint(event: MotionEvent): Float {
        val point = FloatArray(2)
        MatrixUtils.getLeftTopVertex(point, viewMatrix)
        val x = event.getX(0) - point[0]
        val y = event.getY(0) - point[1]
        return Math.toDegrees(Math.atan2(y.toDouble(), x.toDouble())).toFloat()
    }

    /**
     * Halfway point between the corner vertex and the finger. Pressing the resize icon at the
     * diagonal corner puts this near the box centre; with the vertex at (100, 100) and the finger
     * at (300, 300) it is (200, 200).
     */
    private fun midPointToStartPoint(event: MotionEvent) {
        val point = FloatArray(2)
        MatrixUtils.getLeftTopVertex(point, viewMatrix)
        val x = event.getX(0) + point[0]
        val y = point[1] + event.getY(0)
        midpoint[x / 2] = y / 2
    }

    /**
     * Straight-line distance from pointer 0 to point; hypot handles the squaring and the root.
     */
    private fun sideLength(
        event: MotionEvent, point: PointF
    ): Float {
        val x = event.getX(0) - point.x
        val y = event.getY(0) - point.y
        return Math.hypot(x.toDouble(), y.toDouble()).toFloat()
    }

    /**
     * Distance from pointer 0 to midpoint, used only by the corner resize.
     */
    private fun diagonalLength(event: MotionEvent): Float {
        val x = event.getX(0) - midpoint.x
        val y = event.getY(0) - midpoint.y
        return Math.hypot(x.toDouble(), y.toDouble()).toFloat()
    }

    /**
     * Public so callers can rotate directly. It pivots on midpoint, which holds its value from the
     * last ACTION_DOWN, and keeps localData.rotate equal to the running total.
     */
    fun postRotate(rotateDegree: Float) {
        this.viewMatrix.postRotate(rotateDegree, midpoint.x, midpoint.y)
        this.currentRotateDegree += rotateDegree
        this.mSprite.localData.rotate = currentRotateDegree
    }

    /**
     * Uniform scale about midpoint. currentScaleX and currentScaleY are multiplied, so two calls
     * of 1.1 leave both at 1.21, and both are mirrored into localData.
     */
    fun postScale(scale: Float) {
        this.viewMatrix.postScale(scale, scale, midpoint.x, midpoint.y)
        this.currentScaleX *= scale
        this.currentScaleY *= scale
        this.mSprite.localData.scaleX = this.currentScaleX
        this.mSprite.localData.scaleY = this.currentScaleY
    }

    fun addOnHandleClickListener(onHandleClickListener: OnHandleClickListener) {
        this.onHandleClickListener = onHandleClickListener
    }

    fun onDrawListener(listener: (Sprite, Boolean, Boolean) -> Unit) {
        this.onDrawListener = listener
    }



    /**
     * Draws nothing of its own; the frame comes only from drawRect.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    fun setOnDoubleSelectListener(listener: (View) -> Unit) {
        this.doubleSelectListener = listener
    }

    /**
     * Receives taps that onTouchEvent recognises on ACTION_UP: the five icons and the first
     * selection of the body.
     */
    interface OnHandleClickListener {

        /**
         * 入场动画点击
         */
        fun handAnimClick()

        /**
         * 设置置顶
         */
        fun setTopClick()

        /**
         * 计时动画点击
         */
        fun timeAnimClick()

        /**
         * 删除
         */
        fun deleteClick()

        /**
         * 替换
         */
        fun replaceClick()

        /**
         * 素材选中
         */
        fun materialSelected()
    }

    /**
     * Lets subclasses check the lateinit sprite before touching it, since reading it unset throws.
     */
    protected fun isSpriteInit(): Boolean {
        return ::mSprite.isInitialized
    }

}
