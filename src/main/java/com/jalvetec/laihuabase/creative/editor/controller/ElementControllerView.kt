/*
 * Constants and the touch controller that select, move, scale and rotate the sprites held by
 * SceneEntitySetMgr. Single-finger events run through onTouchEvent, which hit-tests in template
 * coordinates, drags by posting translations to the selected sprite's matrix, and tells a tap from
 * a double tap. Events with two or more fingers go to ScaleHelper, whose callback onScaleEvent
 * scales or rotates the selected sprite, or zooms the MaterialScaleLayout when nothing is
 * selected. Each sprite change goes through notifyUpdate, which refreshes the MaterialLayout and
 * tells every EditorListener. Before initLayout, points are left unmapped and no frame is drawn.
 */
package com.jalvetec.laihuabase.creative.editor.controller

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.editor.EditorListener
import com.jalvetec.laihuabase.creative.editor.MaterialLayout
import com.jalvetec.laihuabase.creative.editor.MaterialScaleLayout
import com.jalvetec.laihuabase.model.Sprite
import kotlin.math.abs

/**
 * Two qualifying ACTION_UPs on a selection count as a double tap when their event times are 40 to
 * 300 ms apart, inclusive; a gap under 40 ms counts as a single tap.
 */
private const val DOUBLE_TAP_TIMEOUT: Long = 300
private const val DOUBLE_TAP_MIN_TIME = 40

/**
 * The frame is drawn only in STATE_EDIT.
 */
const val STATE_IDLE = 0
const val STATE_EDIT = 1

/**
 * Of these codes, this view itself sets only IDLE, SELECTED_ELEMENT, TRAN_ELEMENT, SCALE_CANVAS
 * and MULTIPLE_FINGER_SCALE_ELEMENT; getCurrentAction exposes the current one.
 */
const val ACTION_IDLE = 0
const val ACTION_SELECTED_ELEMENT = 1//选中元素
const val ACTION_TRAN_ELEMENT = 2//移动元素
const val ACTION_SCALE_ELEMENT = 3//缩放元素
const val ACTION_SCALE_TEXT_ELEMENT = 4
const val ACTION_ROTATE_ELEMENT = 5//旋转元素
const val ACTION_SCALE_CANVAS = 6//缩放画布
const val ACTION_TRAN_CANVAS = 7//移动画布
const val ACTION_MULTIPLE_FINGER_SCALE_ELEMENT = 8
const val ACTION_MULTIPLE_FINGER_ROTATE_ELEMENT = 9

const val MODE_SIMPLE = 0//简单
const val MODE_SENIOR = 1//高级
const val MODE_TEAM_DRAFT = 3//团队草稿

/**
 * Transparent layer over the editor's canvas that turns touches into edits: a tap selects the
 * top element under the finger (or clears the selection), a drag moves it, two fingers scale and
 * rotate it, or zoom the canvas when nothing is selected. Draws a frame around the selection.
 */
class ElementControllerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Null until initLayout; while null, toTemplate returns view points unchanged, canvas zoom is
     * skipped and onDraw draws nothing.
     */
    private var scaleLayout: MaterialScaleLayout? = null
    private var materialLayout: MaterialLayout? = null
    /**
     * addEditorListener refuses duplicates, so each listener hears each event once.
     */
    private val listeners = ArrayList<EditorListener>()

    private var state = STATE_IDLE
    private var mode = MODE_SENIOR
    private var showFrame = true
    private var currentAction = ACTION_IDLE
    private var rotateDegree = 0f

    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = Color.parseColor("#1E90FF")
    }
    private val framePath = Path()
    private val lastPoint = PointF()
    private var downX = 0f
    private var downY = 0f
    /**
     * Event time of the last tap-like ACTION_UP, including taps on empty space, compared with the
     * next one to detect a double tap.
     */
    private var lastTapTime = 0L
    private var dragging = false
    /**
     * Set by any event with two or more pointers and cleared on the next ACTION_DOWN, so the final
     * single-finger UP of a pinch is not taken as a tap.
     */
    private var multiTouch = false
    /**
     * View pixels the finger must move from the down point along either axis before a press
     * becomes a drag; e.g. 5 px right and 9 px down starts a drag, since 9 > 8.
     */
    private val touchSlop = 8f

    private val scaleHelper = ScaleHelper(context) { action, value, fx, fy -> onScaleEvent(action, value, fx, fy) }

    fun initLayout(scaleLayout: MaterialScaleLayout, materialLayout: MaterialLayout) {
        this.scaleLayout = scaleLayout
        this.materialLayout = materialLayout
    }

    fun addEditorListener(listener: EditorListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    /**
     * Going idle also clears the global selection and the running action.
     */
    fun setState(state: Int) {
        this.state = state
        if (state == STATE_IDLE) {
            SceneEntitySetMgr.clearSelectedSprite()
            currentAction = ACTION_IDLE
        }
        invalidate()
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun setShowFrame(show: Boolean) {
        showFrame = show
        invalidate()
    }

    fun getCurrentAction() = currentAction

    fun setCurrentRotateDegree(rotate: Float) {
        rotateDegree = rotate
        invalidate()
    }

    /** Turns the selected element to rotate degrees around its centre. */
    fun setRotate(rotate: Int) {
        // Rotates by the difference from the stored angle; e.g. a sprite at 30 set to 90 gets
        // postRotate(60) about its mapped centre and stores 90.
        val sprite = selectedSprite() ?: return
        val local = sprite.localData
        val center = spriteCenter(sprite)
        local.matrix.postRotate(rotate - local.rotate, center.x, center.y)
        local.rotate = rotate.toFloat()
        notifyUpdate(sprite)
    }

    /** Moves the selected element to the middle of the template. */
    fun midPointInView() {
        val sprite = selectedSprite() ?: return
        if (!SceneEntitySetMgr.isInitlization()) return
        val resolution = SceneEntitySetMgr.mTemplateModel.resolution
        val center = spriteCenter(sprite)
        // Shifts by the template centre minus the sprite centre; e.g. a 1080×1920 template and a
        // centre at (300, 400) give a shift of (240, 560).
        sprite.localData.matrix.postTranslate(resolution.width / 2f - center.x, resolution.height / 2f - center.y)
        notifyUpdate(sprite)
    }

    /** Selects sprite in the editor. */
    fun setData(sprite: Sprite) {
        // Clears the previous selection before flagging this sprite; listeners are not told.
        SceneEntitySetMgr.clearSelectedSprite()
        sprite.localData.isSelect = true
        state = STATE_EDIT
        invalidate()
    }

    private fun selectedSprite(): Sprite? =
        if (SceneEntitySetMgr.isInitlization()) SceneEntitySetMgr.getCurrentSprite() else null

    /**
     * The viewbox centre mapped through the sprite matrix is the template-space pivot for scaling
     * and rotating.
     */
    private fun spriteCenter(sprite: Sprite): PointF {
        val box = sprite.localData.viewbox
        val pts = floatArrayOf(box.centerX(), box.centerY())
        sprite.localData.matrix.mapPoints(pts)
        return PointF(pts[0], pts[1])
    }

    /** The view point in template pixels. */
    private fun toTemplate(x: Float, y: Float): PointF {
        val pts = floatArrayOf(x, y)
        // The inverted scale-layout matrix undoes canvas zoom and pan.
        scaleLayout?.getInvertMatrix()?.mapPoints(pts)
        return PointF(pts[0], pts[1])
    }

    /** The top element under the template point, with its index; null when there is none. */
    private fun findSprite(point: PointF): Pair<Sprite, Int>? {
        if (!SceneEntitySetMgr.isInitlization()) return null
        val sprites = SceneEntitySetMgr.mScene.sprites
        val invert = Matrix()
        // Searches from the end of the list, so when sprites overlap, the one latest in the list
        // is hit.
        for (i in sprites.indices.reversed()) {
            val sprite = sprites[i]
            // A sprite whose matrix cannot be inverted, such as one scaled to zero, is skipped.
            if (!sprite.localData.matrix.invert(invert)) continue
            val pts = floatArrayOf(point.x, point.y)
            // Mapping the point into the sprite's own space lets the plain viewbox test work for
            // rotated and scaled sprites.
            invert.mapPoints(pts)
            if (sprite.localData.viewbox.contains(pts[0], pts[1])) return Pair(sprite, i)
        }
        return null
    }

    /**
     * Refreshes the layout that draws the sprite, gives every listener the sprite with its current
     * index, then redraws the frame.
     */
    private fun notifyUpdate(sprite: Sprite) {
        materialLayout?.notifyElement(sprite)
        materialLayout?.invalidateElementView()
        val index = SceneEntitySetMgr.indexOfSprite(sprite)
        listeners.forEach { it.notifyElementUpdate(sprite, index) }
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        // Events with two or more pointers skip the single-finger logic and go to both detectors,
        // so one pinch can scale and rotate at once.
        if (event.pointerCount > 1) {
            multiTouch = true
            scaleHelper.onTouchEvent(event)
            scaleHelper.onTouchRotateEvent(event)
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                lastPoint.set(event.x, event.y)
                dragging = false
                multiTouch = false
                // A press on an element selects it at once; changed tells listeners whether the
                // selection moved to another sprite.
                val hit = findSprite(toTemplate(event.x, event.y))
                val selected = selectedSprite()
                if (hit != null) {
                    val changed = hit.first !== selected
                    if (changed) {
                        SceneEntitySetMgr.clearSelectedSprite()
                        hit.first.localData.isSelect = true
                    }
                    state = STATE_EDIT
                    currentAction = ACTION_SELECTED_ELEMENT
                    listeners.forEach { it.onSelectedElement(hit.first, hit.second, changed) }
                } else {
                    // A press on empty space leaves the old selection for now; the UP branch
                    // clears it unless a drag followed.
                    currentAction = ACTION_IDLE
                }
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                val sprite = selectedSprite()
                if (sprite != null && currentAction != ACTION_IDLE) {
                    // The slop check keeps a small wobble during a tap from moving the element.
                    if (!dragging && (abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop)) {
                        dragging = true
                        currentAction = ACTION_TRAN_ELEMENT
                        listeners.forEach { it.onStartDrag() }
                    }
                    if (dragging) {
                        // Both points are mapped to template space so the element follows the
                        // finger at any zoom; the delta runs from the previous move event, not
                        // from the down point.
                        val from = toTemplate(lastPoint.x, lastPoint.y)
                        val to = toTemplate(event.x, event.y)
                        sprite.localData.matrix.postTranslate(to.x - from.x, to.y - from.y)
                        lastPoint.set(event.x, event.y)
                        listeners.forEach { it.onDragging(width, height, event.x, event.y) }
                        notifyUpdate(sprite)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val sprite = selectedSprite()
                if (dragging) {
                    listeners.forEach { it.onStopDrag(event.x, event.y, false) }
                } else if (event.actionMasked == MotionEvent.ACTION_UP && !multiTouch) {
                    val now = event.eventTime
                    // A tap with no selection, or one that started on empty space, clears the
                    // selection and returns to idle.
                    if (sprite == null || currentAction == ACTION_IDLE) {
                        SceneEntitySetMgr.clearSelectedSprite()
                        state = STATE_IDLE
                        listeners.forEach { it.cancelSelected() }
                    } else {
                        val index = SceneEntitySetMgr.indexOfSprite(sprite)
                        // lastTapTime also advances after taps on empty space, so the earlier tap
                        // need not have hit this sprite.
                        if (now - lastTapTime in DOUBLE_TAP_MIN_TIME..DOUBLE_TAP_TIMEOUT) {
                            listeners.forEach { it.doubleTap(sprite, index) }
                        } else {
                            listeners.forEach { it.editSingleTap(sprite, index) }
                        }
                    }
                    lastTapTime = now
                }
                // Every gesture end resets the action, so the next press starts from idle.
                dragging = false
                currentAction = ACTION_IDLE
                invalidate()
            }
        }
        return true
    }

    private fun onScaleEvent(action: Int, value: Float, fx: Float, fy: Float) {
        val sprite = selectedSprite()
        when (action) {
            // The start of either gesture picks the target: the selected sprite, or the canvas
            // when nothing is selected.
            ACTION_TYPE_STATE_SCALE, ACTION_TYPE_STATE_ROTATE -> {
                if (sprite != null) {
                    currentAction = ACTION_MULTIPLE_FINGER_SCALE_ELEMENT
                    listeners.forEach { it.onStartScaleAndRotate() }
                } else {
                    currentAction = ACTION_SCALE_CANVAS
                    listeners.forEach { it.onStartScaleLayout() }
                }
            }
            ACTION_TYPE_SCALEING -> {
                if (sprite != null) {
                    val center = spriteCenter(sprite)
                    // value is the factor since the last scale event, so factors multiply; e.g.
                    // 1.1 then 1.2 leaves scaleX at 1.32 times its start.
                    sprite.localData.matrix.postScale(value, value, center.x, center.y)
                    sprite.localData.scaleX *= value
                    sprite.localData.scaleY *= value
                    notifyUpdate(sprite)
                } else {
                    // The canvas scales about the pinch focus in view coordinates.
                    scaleLayout?.postScale(value, value, fx, fy)
                    invalidate()
                }
            }
            ACTION_TYPE_ROTATING -> {
                if (sprite != null) {
                    val center = spriteCenter(sprite)
                    sprite.localData.matrix.postRotate(value, center.x, center.y)
                    // Kotlin's % keeps the dividend's sign, so the stored angle stays inside
                    // (-360, 360); e.g. 350 + 20 gives 10, and -10 + -355 gives -5.
                    sprite.localData.rotate = (sprite.localData.rotate + value) % 360f
                    notifyUpdate(sprite)
                }
            }
            ACTION_TYPE_END_SCALE, ACTION_TYPE_END_ROTATE -> {
                // The scale and rotate detectors each send an end event, so a sprite gesture that
                // used both reports onStopScaleAndRotate twice, while canvas zoom resets the
                // layout only on the first.
                if (currentAction == ACTION_SCALE_CANVAS) {
                    scaleLayout?.resetScaleAndTransCenter()
                    listeners.forEach { it.onStopScaleLayout() }
                } else if (sprite != null) {
                    listeners.forEach { it.onStopScaleAndRotate() }
                }
                currentAction = ACTION_IDLE
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (state != STATE_EDIT || !showFrame) return
        val sprite = selectedSprite() ?: return
        val layout = scaleLayout ?: return
        // The eight returned values are read as four x,y corners in view space and joined in
        // order, which draws the rotated outline.
        val v = layout.transformVertexs(sprite.localData.matrix, RectF(sprite.localData.viewbox))
        framePath.reset()
        framePath.moveTo(v[0], v[1])
        framePath.lineTo(v[2], v[3])
        framePath.lineTo(v[4], v[5])
        framePath.lineTo(v[6], v[7])
        framePath.close()
        canvas.drawPath(framePath, framePaint)
    }
}
