/*
 * Abstract sticker base that holds a resource path, an animation type tag, translation offsets and
 * a hand-gesture position. Assigning either translation offset redraws the view. The setHandDraw
 * methods map a point through viewMatrix, subtract handOffsetX/Y and store the result in
 * mHandX/mHandY with drawHand raised, for subclasses to draw from. Subclasses must report a
 * resource type and may return an animation, and tryCleanReplyOn detaches the view from its
 * parent.
 */
package com.jalvetec.laihuabase.creative.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.ViewGroup

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.effect.BaseAnimation
import com.jalvetec.laihuabase.creative.widget.StickerView
import com.jalvetec.xlog.JalvetecLogger

abstract class CreativeBaseView : StickerView {

    constructor(context: Context) : super(context) {
        init()
    }

    /**
     * The attrs!! throws NullPointerException when a null AttributeSet is passed, since the
     * StickerView constructor is given a non-null one.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs!!) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs!!,
        defStyleAttr
    ) {
        init()
    }

    /**
     * Each assignment also copies the path into mResourceName; originResourcePath is set
     * separately through setmOriginResourcePath.
     */
    var resourcePath: String? = null
        set(value) {
            field = value
            mResourceName = field
        }


    /**
     * Starts at none and changes only through setAnimType, which takes any string unchecked.
     */
    var elementAnimationType = ValueOf.ElementsAniType.none
        private set

    //resource total duration
    var resourceDuration: Long = 0

    private var mResourceName: String? = null

    //素材路径
    var originResourcePath: String? = null
        private set

    protected var mHandX = 0f
    protected var mHandY = 0f

    //特效播放的终点时间
    open var endPlayTime: Float = 0f
        protected set

    //手势偏移
    var handOffsetX = 0f
    var handOffsetY = 0f

    //设置元素的横向位移
    var translationalAnimationX: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    //设置元素的纵向位移
    var translationalAnimationY: Float = 0f
        set(value) {
            field = value
            JalvetecLogger.d("ty = $value")
            invalidate()
        }

    var thumbnails: Bitmap? = null

    //是否绘制手势
    protected var drawHand = false

    var svgSource: Int = -1

    //当前是否绘制 paint
    private val isDrawPaint: Boolean = true
    private var isTrySetGlobal = false

    enum class Type {
        DRAWING,
        SHOW,
        SCRATCH,
        TRANSLATIONAL
    }

    private val mPaint: Paint = Paint()

    private fun init() {

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    /**
     * 从父布局中移除
     */
    fun tryCleanReplyOn() {
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("tryCleanReplyOn : ")
        // Does nothing when already detached; the cast throws ClassCastException if the parent is
        // not a ViewGroup.
        if (parent != null) {
            val parentView = parent as ViewGroup
            parentView.removeView(this)
        }
    }

    fun setmOriginResourcePath(mOriginResourcePath: String) {
        originResourcePath = mOriginResourcePath
    }

    //素材类型
    abstract fun getResourceType(): String

    /**
     * 获取微件当前的特效
     */
    open fun getElementAnimation(): BaseAnimation? {
        return null
    }


    fun setAnimType(mAnimType: String) {
        this.elementAnimationType = mAnimType
    }

    open fun onDestroy() {

    }

    //处理手势的位置
    protected open fun setHandDraw(x: Float, y: Float) {
        drawHand = true
        // A 1x1 rectangle at (x, y) is mapped by viewMatrix and its bounds read back, so left/top
        // are the mapped point; with a translate of (10, 20) and handOffset (3, 4), the point (5,
        // 5) gives mHandX 12 and mHandY 21.
        val tempRect = RectF(x, y, x + 1, y + 1)
        val path = Path()
        path.addRect(tempRect, Path.Direction.CW)
        path.transform(viewMatrix)
        path.computeBounds(tempRect, false)
        mHandX = tempRect.left - handOffsetX
        mHandY = tempRect.top - handOffsetY
    }

    /** What the view is doing now (drawing in, showing, moving ...). */
    var type: Type = Type.SHOW

    fun computeEndTime(startPlayTime: Long) {
    }

    //处理手势的具体位置
    protected fun setHandDraw(x: Float, y: Float, rotate: Float) {
        drawHand = true
        val tempRect = RectF(x, y, x + 1, y + 1)
        val path = Path()
        path.addRect(tempRect, Path.Direction.CW)
        val temp = Matrix(viewMatrix)
        path.transform(temp)
        path.computeBounds(tempRect, false)
        mHandX = tempRect.left - handOffsetX
        mHandY = tempRect.top - handOffsetY
    }
}
