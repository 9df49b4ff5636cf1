/*
 * A drawing toolbar that inflates its own layout around an AiCanvasView and relays the user's
 * choices to that canvas. Every button is routed to the single onClick. For each button, onClick
 * moves a selection-marker view, pushes the colour, size or mode to the canvas, then reports a
 * PAINT_FUNCTION_TYPE_* code to the registered listener. The stroke colour is looked up by adding
 * mColorIndex (0, 2, 4 or 6) to mAlphaIndex (0 or 1) in two parallel lists. The canvas in turn
 * reports undo/redo availability, which enables or disables those buttons. setInitPaintSetting
 * restores a saved colour, alpha and width triple, such as one read from the public getters.
 */
package com.jalvetec.video.illustrate.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.widget.CircleImageView
import com.jalvetec.laihuabase.widget.canvas.AiCanvasView
import com.jalvetec.video.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

/**
 * Implementing View.OnClickListener lets init register this object on every child button, so all
 * taps funnel through the single onClick below.
 */
class PaintFunctionLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Receives one PAINT_FUNCTION_TYPE_* code per action, only after the canvas and markers have
     * been updated. While null, the safe calls in onClick skip reporting.
     */
    private var paintClickListener: ((Int) -> Unit)? = null

    /**
     * Only one listener is held; a second call replaces the first.
     */
    fun setOnPaintClickListener(paintClickListener: (Int) -> Unit) {
        this.paintClickListener = paintClickListener
    }

    /**
     * Root of the inflated layout. Children are looked up through it with findViewById on every
     * use rather than cached in fields.
     */
    private val itemView: View

    /**
     * The last action code. The ivCanvasPaint branch reads it so that the value panel opens only
     * on a tap of paint while already in paint mode. Because it starts as PAINT, the very first
     * paint tap can open the panel.
     */
    private var mPaintFunctionType = PAINT_FUNCTION_TYPE_PAINT

    /**
     * Codes handed to paintClickListener; each action has its own distinct value from 1 to 6.
     */
    companion object {

        const val PAINT_FUNCTION_TYPE_CLOSE = 1
        const val PAINT_FUNCTION_TYPE_CLEAR = 2
        const val PAINT_FUNCTION_TYPE_UNDO = 3
        const val PAINT_FUNCTION_TYPE_REDO = 4
        const val PAINT_FUNCTION_TYPE_ERASER = 5
        const val PAINT_FUNCTION_TYPE_PAINT = 6

    }

    /**
     * Pairs of ARGB strings: each even index is an opaque colour, and the following odd index is
     * the same RGB at alpha 0x80. A colour is picked with colorList[mColorIndex + mAlphaIndex].
     */
    private val colorList = arrayListOf("#FFE21010", "#80E21010", "#FF2C39C8", "#802C39C8", "#FFFFCB00", "#80FFCB00", "#FF3ECC90", "#803ECC90")

    /**
     * Parallel to colorList: the same index picks the paint-button icon that matches the stroke
     * colour, so both lists must keep the same length and order.
     */
    private val colorImgResList = arrayListOf(R.drawable.ic_paint_red, R.drawable.ic_paint_red_50, R.drawable.ic_paint_blue, R.drawable.ic_paint_blue_50, R.drawable.ic_paint_yellow, R.drawable.ic_paint_yellow_50, R.drawable.ic_paint_green, R.drawable.ic_paint_green_50)

    /**
     * mColorIndex is a pair base (0, 2, 4, 6) and mAlphaIndex is 0 or 1, so their sum spans 0..7.
     * For example, yellow at half alpha gives 4 + 1 = 5, which is "#80FFCB00".
     */
    private var mColorIndex = 0
    private var mAlphaIndex = 0
    private var mPaintSize = 0.0f

    /**
     * Read-only views of the current setting, in the same form that setInitPaintSetting accepts
     * back.
     */
    val colorIndex: Int
        get() = mColorIndex
    val alphaIndex: Int
        get() = mAlphaIndex
    val paintSize: Float
        get() = mPaintSize

    init {
        // Inflating with a null parent drops the root's layout params, so addView supplies
        // MATCH_PARENT for both dimensions.
        itemView = LayoutInflater.from(context).inflate(R.layout.layout_paint_function, null, false)
        addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Tapping the empty root dismisses the value panel. Giving the root a click listener also
        // makes it consume taps that hit no child.
        itemView.setOnClickListener {
            if (itemView.findViewById<ConstraintLayout>(R.id.clPaintValue).visibility == View.VISIBLE) {
                itemView.findViewById<ConstraintLayout>(R.id.clPaintValue).visibility = View.GONE
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        itemView.findViewById<ImageView>(R.id.ivClose).apply {
            round(13f, Color.parseColor("#99000000"))
        }
        itemView.findViewById<View>(R.id.vBg).apply {
            round(27f, Color.parseColor("#99000000"))
        }

        itemView.findViewById<View>(R.id.vBg).setOnClickListener(this)
        // The two alpha buttons start in the yellow opaque/half pair, matching the mColorIndex of
        // 4 set at the end of init.
        itemView.findViewById<TextView>(R.id.tvNoAlpha).apply { round(12f, Color.parseColor("#FFFFCB00")) }
        itemView.findViewById<TextView>(R.id.tvAlphaHalf).apply { round(12f, Color.parseColor("#80FFCB00")) }
        itemView.findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        itemView.findViewById<TextView>(R.id.tvCanvasClear).setOnClickListener(this)
        itemView.findViewById<ImageView>(R.id.ivUndo).setOnClickListener(this)
        // Returning false leaves the long press unconsumed, so Android still delivers the normal
        // click on release. A long press therefore both reveals redo and runs the undo branch.
        itemView.findViewById<ImageView>(R.id.ivUndo).setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                itemView.findViewById<ImageView>(R.id.ivRedo).visibility = View.VISIBLE
                return false
            }
        })
        // Undo and redo stay disabled until the canvas reports, through the listener below, that
        // an operation is available.
        itemView.findViewById<ImageView>(R.id.ivUndo).isEnabled = false
        itemView.findViewById<ImageView>(R.id.ivRedo).setOnClickListener(this)
        itemView.findViewById<ImageView>(R.id.ivRedo).isEnabled = false
        // Touching down on the canvas hides the value panel so that it does not stay over the
        // drawing area.
        itemView.findViewById<AiCanvasView>(R.id.canvasView).setOnTouchEventListener(object : AiCanvasView.TouchEventListener {
            override fun onTouchDown() {
                if (itemView.findViewById<ConstraintLayout>(R.id.clPaintValue).visibility == View.VISIBLE) {
                    itemView.findViewById<ConstraintLayout>(R.id.clPaintValue).visibility = View.GONE
                }
            }
        })
        // The canvas is the only source of the buttons' enabled state after init; onClick's close
        // branch also forces both to disabled.
        itemView.findViewById<AiCanvasView>(R.id.canvasView).setOnOperationEnableListener { undoEnable, redoEnable ->
            itemView.findViewById<ImageView>(R.id.ivUndo).isEnabled = undoEnable
            itemView.findViewById<ImageView>(R.id.ivRedo).isEnabled = redoEnable
        }
        itemView.findViewById<ImageView>(R.id.ivCanvasEraser).setOnClickListener(this)
        itemView.findViewById<ImageView>(R.id.ivCanvasPaint).setOnClickListener(this)
        itemView.findViewById<ConstraintLayout>(R.id.clPaintValue).setOnClickListener(this)
        itemView.findViewById<CircleImageView>(R.id.ivPaintColorRed).setOnClickListener(this)
        itemView.findViewById<CircleImageView>(R.id.ivPaintColorBlue).setOnClickListener(this)
        itemView.findViewById<CircleImageView>(R.id.ivPaintColorYellow).setOnClickListener(this)
        itemView.findViewById<CircleImageView>(R.id.ivPaintColorGreen).setOnClickListener(this)
        itemView.findViewById<CircleImageView>(R.id.ivPaintWidth1).setOnClickListener(this)
        itemView.findViewById<CircleImageView>(R.id.ivPaintWidth2).setOnClickListener(this)
        itemView.findViewById<CircleImageView>(R.id.ivPaintWidth3).setOnClickListener(this)
        itemView.findViewById<CircleImageView>(R.id.ivPaintWidth4).setOnClickListener(this)
        itemView.findViewById<TextView>(R.id.tvNoAlpha).setOnClickListener(this)
        itemView.findViewById<TextView>(R.id.tvAlphaHalf).setOnClickListener(this)

        // These defaults (yellow, half alpha, width 6, i.e. colorList[5]) are only stored here,
        // not pushed to the canvas or markers. A later setInitPaintSetting(4, 1, 6f) therefore
        // hits its early return and also leaves the canvas untouched.
        mColorIndex = 4
        mAlphaIndex = 1
        mPaintSize = 6f
    }

    /**
     * Delegates to the canvas view so that a caller can render the current strokes onto its own
     * Canvas.
     */
    fun drawCanvas(canvas: Canvas) {
        itemView.findViewById<AiCanvasView>(R.id.canvasView).drawCanvas(canvas)
    }

    /**
     * Each branch updates views and the canvas before invoking the listener, so the listener sees
     * the new state. The tracking call at the end runs for every click, including vBg and
     * clPaintValue. Those two have no branch, and their listeners exist only to swallow the tap,
     * so it does not fall through to the root's dismiss handler.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // Closing resets undo and redo by hand and hides redo before releasing the canvas, so
            // that reopening starts with both unavailable.
            R.id.ivClose -> {
                itemView.findViewById<ConstraintLayout>(R.id.clPaintValue).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.ivUndo).isEnabled = false
                itemView.findViewById<ImageView>(R.id.ivRedo).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.ivRedo).isEnabled = false
                itemView.findViewById<AiCanvasView>(R.id.canvasView).releaseCanvas()
                mPaintFunctionType = PAINT_FUNCTION_TYPE_CLOSE
                paintClickListener?.invoke(PAINT_FUNCTION_TYPE_CLOSE)
            }

            // Clearing hides redo but leaves the undo and redo enabled state to whatever the
            // canvas reports afterwards.
            R.id.tvCanvasClear -> {
                itemView.findViewById<ImageView>(R.id.ivRedo).visibility = View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.clPaintValue).visibility = View.GONE
                itemView.findViewById<AiCanvasView>(R.id.canvasView).clearCanvas()
                mPaintFunctionType = PAINT_FUNCTION_TYPE_CLEAR
                paintClickListener?.invoke(PAINT_FUNCTION_TYPE_CLEAR)
            }

            R.id.ivUndo -> {
                itemView.findViewById<ConstraintLayout>(R.id.clPaintValue).visibility = View.GONE
                itemView.findViewById<AiCanvasView>(R.id.canvasView).undo()
                mPaintFunctionType = PAINT_FUNCTION_TYPE_UNDO
                paintClickListener?.invoke(PAINT_FUNCTION_TYPE_UNDO)
            }

            R.id.ivRedo -> {
                itemView.findViewById<ConstraintLayout>(R.id.clPaintValue).visibility = View.GONE
                itemView.findViewById<AiCanvasView>(R.id.canvasView).redo()
                mPaintFunctionType = PAINT_FUNCTION_TYPE_REDO
                paintClickListener?.invoke(PAINT_FUNCTION_TYPE_REDO)
            }

            // Constraining all four edges of the marker to the tapped button centres it over that
            // button. Reassigning layoutParams makes the new constraints take effect on the next
            // layout pass.
            R.id.ivCanvasEraser -> {
                itemView.findViewById<ImageView>(R.id.ivRedo).visibility = View.GONE
                val params = itemView.findViewById<View>(R.id.vDrawFunctionSelected).layoutParams as LayoutParams
                params.leftToLeft = R.id.ivCanvasEraser
                params.rightToRight = R.id.ivCanvasEraser
                params.topToTop = R.id.ivCanvasEraser
                params.bottomToBottom = R.id.ivCanvasEraser
                itemView.findViewById<View>(R.id.vDrawFunctionSelected).layoutParams = params
                mPaintFunctionType = PAINT_FUNCTION_TYPE_ERASER
                // canvas mode 2: eraser
                itemView.findViewById<AiCanvasView>(R.id.canvasView).setMode(2)
                paintClickListener?.invoke(PAINT_FUNCTION_TYPE_ERASER)
                itemView.findViewById<ConstraintLayout>(R.id.clPaintValue).visibility = View.GONE
            }

            // The marker move and mode switch run on every tap. The panel then toggles: if
            // visible, it hides; if hidden, it opens only when the previous action was PAINT.
            // Coming from the eraser, the first tap just switches to drawing and a second tap
            // opens the panel.
            R.id.ivCanvasPaint -> {
                itemView.findViewById<ImageView>(R.id.ivRedo).visibility = View.GONE
                val params = itemView.findViewById<View>(R.id.vDrawFunctionSelected).layoutParams as LayoutParams
                params.leftToLeft = R.id.ivCanvasPaint
                params.rightToRight = R.id.ivCanvasPaint
                params.topToTop = R.id.ivCanvasPaint
                params.bottomToBottom = R.id.ivCanvasPaint
                itemView.findViewById<View>(R.id.vDrawFunctionSelected).layoutParams = params

                // canvas mode 0: normal drawing
                itemView.findViewById<AiCanvasView>(R.id.canvasView).setMode(0)

                // The check reads mPaintFunctionType before it is overwritten below; swapping the
                // order would open the panel on the first tap from any mode.
                if (itemView.findViewById<ConstraintLayout>(R.id.clPaintValue).visibility == View.VISIBLE) {
                    itemView.findViewById<ConstraintLayout>(R.id.clPaintValue).visibility = View.GONE
                } else if (mPaintFunctionType == PAINT_FUNCTION_TYPE_PAINT) {
                    itemView.findViewById<ConstraintLayout>(R.id.clPaintValue).visibility = View.VISIBLE
                }
                mPaintFunctionType = PAINT_FUNCTION_TYPE_PAINT
                paintClickListener?.invoke(PAINT_FUNCTION_TYPE_PAINT)
            }

            // Opaque choice: the index is the pair base itself. Blue gives 2 + 0 = 2, which is
            // "#FF2C39C8". The paint-button icon is updated from the same index.
            R.id.tvNoAlpha -> {
                val params = itemView.findViewById<View>(R.id.vAlphaSelected).layoutParams as LayoutParams
                params.leftToLeft = R.id.tvNoAlpha
                params.rightToRight = R.id.tvNoAlpha
                params.topToTop = R.id.tvNoAlpha
                params.bottomToBottom = R.id.tvNoAlpha
                itemView.findViewById<View>(R.id.vAlphaSelected).layoutParams = params
                mAlphaIndex = 0
                itemView.findViewById<AiCanvasView>(R.id.canvasView).setPaintColor(Color.parseColor(colorList[mColorIndex + mAlphaIndex]))
                itemView.findViewById<ImageView>(R.id.ivCanvasPaint).setImageResource(colorImgResList[mColorIndex + mAlphaIndex])
            }

            // Half-alpha choice: the index is the pair base plus one. Blue gives 2 + 1 = 3, which
            // is "#802C39C8".
            R.id.tvAlphaHalf -> {
                val params = itemView.findViewById<View>(R.id.vAlphaSelected).layoutParams as LayoutParams
                params.leftToLeft = R.id.tvAlphaHalf
                params.rightToRight = R.id.tvAlphaHalf
                params.topToTop = R.id.tvAlphaHalf
                params.bottomToBottom = R.id.tvAlphaHalf
                itemView.findViewById<View>(R.id.vAlphaSelected).layoutParams = params
                mAlphaIndex = 1
                itemView.findViewById<AiCanvasView>(R.id.canvasView).setPaintColor(Color.parseColor(colorList[mColorIndex + mAlphaIndex]))
                itemView.findViewById<ImageView>(R.id.ivCanvasPaint).setImageResource(colorImgResList[mColorIndex + mAlphaIndex])
            }

            // The four colour buttons share one branch. v.id both positions the marker and selects
            // the base index, and the current alpha choice is kept.
            R.id.ivPaintColorRed,
            R.id.ivPaintColorBlue,
            R.id.ivPaintColorYellow,
            R.id.ivPaintColorGreen -> {
                val params = itemView.findViewById<View>(R.id.vPaintColorSelected).layoutParams as LayoutParams
                params.leftToLeft = v.id
                params.rightToRight = v.id
                params.topToTop = v.id
                params.bottomToBottom = v.id
                itemView.findViewById<View>(R.id.vPaintColorSelected).layoutParams = params

                when (v.id) {
                    R.id.ivPaintColorBlue -> {
                        mColorIndex = 2
                    }

                    R.id.ivPaintColorGreen -> {
                        mColorIndex = 6
                    }

                    R.id.ivPaintColorRed -> {
                        mColorIndex = 0
                    }

                    R.id.ivPaintColorYellow -> {
                        mColorIndex = 4
                    }
                }

                itemView.findViewById<AiCanvasView>(R.id.canvasView).setPaintColor(Color.parseColor(colorList[mColorIndex + mAlphaIndex]))
                // The alpha buttons are recoloured to the new hue's opaque and half entries, which
                // are always at the base index and base + 1, whatever alpha is selected.
                itemView.findViewById<TextView>(R.id.tvNoAlpha).round(12f, Color.parseColor(colorList[mColorIndex]))
                itemView.findViewById<TextView>(R.id.tvAlphaHalf).round(12f, Color.parseColor(colorList[mColorIndex + 1]))
                itemView.findViewById<ImageView>(R.id.ivCanvasPaint).setImageResource(colorImgResList[mColorIndex + mAlphaIndex])
            }

            // Each width button maps to a fixed stroke size: 4, 6, 8 or 10. The size is stored for
            // the paintSize getter and then sent to the canvas.
            R.id.ivPaintWidth1,
            R.id.ivPaintWidth2,
            R.id.ivPaintWidth3,
            R.id.ivPaintWidth4 -> {
                val params = itemView.findViewById<View>(R.id.vPaintWidthSelected).layoutParams as LayoutParams
                params.leftToLeft = v.id
                params.rightToRight = v.id
                params.topToTop = v.id
                params.bottomToBottom = v.id
                itemView.findViewById<View>(R.id.vPaintWidthSelected).layoutParams = params

                when (v.id) {
                    R.id.ivPaintWidth1 -> {
                        mPaintSize = 4f
                    }

                    R.id.ivPaintWidth2 -> {
                        mPaintSize = 6f
                    }

                    R.id.ivPaintWidth3 -> {
                        mPaintSize = 8f
                    }

                    R.id.ivPaintWidth4 -> {
                        mPaintSize = 10f
                    }
                }

                itemView.findViewById<AiCanvasView>(R.id.canvasView).setPaintSize(mPaintSize)
            }
        }

        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * Restores a setting without firing the click listener or changing the canvas mode. It returns
     * at once when all three values equal the current ones. Otherwise it moves all three markers,
     * recolours the alpha buttons, and pushes the colour and size to the canvas.
     */
    fun setInitPaintSetting(colorIndex: Int, alphaIndex: Int, paintSize: Float) {
        if (this.mColorIndex == colorIndex && this.mAlphaIndex == alphaIndex && this.mPaintSize == paintSize) {
            return
        }

        this.mColorIndex = colorIndex
        this.mAlphaIndex = alphaIndex
        this.mPaintSize = paintSize

        // A colorIndex outside 0, 2, 4 and 6 leaves the marker on yellow, but the raw index is
        // still used for the colour and icon lookups below.
        var paintSelectedId = R.id.ivPaintColorYellow
        when (colorIndex) {
            0 -> paintSelectedId = R.id.ivPaintColorRed
            2 -> paintSelectedId = R.id.ivPaintColorBlue
            4 -> paintSelectedId = R.id.ivPaintColorYellow
            6 -> paintSelectedId = R.id.ivPaintColorGreen
        }

        val params = itemView.findViewById<View>(R.id.vPaintColorSelected).layoutParams as LayoutParams
        params.leftToLeft = paintSelectedId
        params.rightToRight = paintSelectedId
        params.topToTop = paintSelectedId
        params.bottomToBottom = paintSelectedId
        itemView.findViewById<View>(R.id.vPaintColorSelected).layoutParams = params

        // Any alpha index other than 0 places the marker on the half-alpha button.
        var alphaSelectedId = R.id.tvAlphaHalf
        if (this.mAlphaIndex == 0) {
            alphaSelectedId = R.id.tvNoAlpha
        }
        val params2 = itemView.findViewById<View>(R.id.vAlphaSelected).layoutParams as LayoutParams
        params2.leftToLeft = alphaSelectedId
        params2.rightToRight = alphaSelectedId
        params2.topToTop = alphaSelectedId
        params2.bottomToBottom = alphaSelectedId
        itemView.findViewById<View>(R.id.vAlphaSelected).layoutParams = params2

        itemView.findViewById<AiCanvasView>(R.id.canvasView).setPaintColor(Color.parseColor(colorList[this.mColorIndex + this.mAlphaIndex]))
        itemView.findViewById<ImageView>(R.id.ivCanvasPaint).setImageResource(colorImgResList[this.mColorIndex + this.mAlphaIndex])
        itemView.findViewById<TextView>(R.id.tvNoAlpha).round(12f, Color.parseColor(colorList[this.mColorIndex]))
        itemView.findViewById<TextView>(R.id.tvAlphaHalf).round(12f, Color.parseColor(colorList[this.mColorIndex + 1]))

        // The float is compared exactly. A size outside 4, 6, 8 and 10 leaves the marker on the
        // second width button, while the exact size is still passed to the canvas.
        var paintWidthSelectedId = R.id.ivPaintWidth2
        if (this.mPaintSize == 4f) {
            paintWidthSelectedId = R.id.ivPaintWidth1
        } else if (this.mPaintSize == 6f) {
            paintWidthSelectedId = R.id.ivPaintWidth2
        } else if (this.mPaintSize == 8f) {
            paintWidthSelectedId = R.id.ivPaintWidth3
        } else if (this.mPaintSize == 10f) {
            paintWidthSelectedId = R.id.ivPaintWidth4
        }
        val params3 = itemView.findViewById<View>(R.id.vPaintWidthSelected).layoutParams as LayoutParams
        params3.leftToLeft = paintWidthSelectedId
        params3.rightToRight = paintWidthSelectedId
        params3.topToTop = paintWidthSelectedId
        params3.bottomToBottom = paintWidthSelectedId
        itemView.findViewById<View>(R.id.vPaintWidthSelected).layoutParams = params3
        itemView.findViewById<AiCanvasView>(R.id.canvasView).setPaintSize(this.mPaintSize)
    }
}
