/*
 * Renders a character model from per-part images and animates its zoom between two scales. Setting
 * personModule invalidates the view, and onDraw paints the parts back to front into one cached
 * bitmap sized to the view, then draws that bitmap through scaleMatrix. startScaleAnim drives
 * scaleMatrix between maxScale and minScale. While the animation runs, isStatic stops the parts
 * from being repainted, so each frame only rescales the cached image. tempMatrix, which fits a
 * part image into the view, is computed once and reused for every part.
 */
package com.jalvetec.video.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.View

import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.render.gif.data.ModellingPartData
import com.jalvetec.laihuabase.render.gif.data.ModellingPartType
import com.jalvetec.laihuabase.render.gif.data.SexType

import java.util.HashMap

import kotlin.math.min

class PersonModellingView : View {
    /**
     * Replacing the map triggers a redraw, which repaints the parts into the cached bitmap unless
     * a scale animation is running.
     */
    var personModule: HashMap<String, ModellingPartData>? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * True only between the start and the end or cancel of a scale animation.
     */
    private var isStatic = false
    private lateinit var staticBitmap: Bitmap
    private lateinit var staticCanvas: Canvas

    private val maxScale = 1.2f

    // Scale at which the 294:500 model fits the screen height left above the
    // 370dp bottom area and the navigation bar.
    private val minScale by lazy {
        val pWidth = ViewUtils.getScreenWidth() * 500 / 294
        val pHeight = ViewUtils.getScreenHeight()
        val resources = Utils.getResources()
        val showNavBarId = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        var hasNavBar = if (showNavBarId > 0) resources.getBoolean(showNavBarId) else false
        try {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val method = systemPropertiesClass.getMethod("get", String::class.java)
            // A value of "1" forces the result to no navigation bar and "0" forces one; any other
            // value, or a failed reflective call, keeps the value read from the framework
            // resource.
            val navBarOverride = method.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String
            if ("1" == navBarOverride) {
                hasNavBar = false
            } else if ("0" == navBarOverride) {
                hasNavBar = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var navBarHeight = 0
        if (hasNavBar) {
            val res = Utils.getResources()
            navBarHeight = res.getDimensionPixelSize(res.getIdentifier("navigation_bar_height", "dimen", "android"))
        }
        (pHeight - navBarHeight - dip2px(370f)) * 1f / pWidth
    }

    private var currentScale = 1f
    private var animator: ValueAnimator? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        scaleMatrix.reset()
        // Pivoting at the top center keeps the model's top edge fixed while it grows; for w = 1080
        // the pivot is (540, 0).
        scaleMatrix.postScale(maxScale, maxScale, w / 2f, 0f)
        currentScale = maxScale
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The bitmap is created lazily because width and height are only known once the view has
        // been laid out.
        initStaticBitmapAndCanvas()

        canvas.save()
        canvas.concat(scaleMatrix)
        // While the scale animation runs, the cached bitmap is reused as is.
        if (!isStatic) {
            drawBitmap(staticCanvas)
        }
        canvas.drawBitmap(staticBitmap, 0f, 0f, null)
        canvas.restore()
    }

    /**
     * Returns the live cache instance, so later draws overwrite its pixels; null before the first
     * onDraw.
     */
    fun getPreviewBitmap(): Bitmap? {
        if (!::staticBitmap.isInitialized) return null
        return staticBitmap
    }

    private fun initStaticBitmapAndCanvas() {
        if (!::staticBitmap.isInitialized) {
            staticBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
        if (!::staticCanvas.isInitialized) {
            staticCanvas = Canvas(staticBitmap)
        }
    }

    fun startScaleAnim(isScale: Boolean = false) {
        // Skips the call when the target scale is already reached, for example calling
        // startScaleAnim(true) when currentScale already equals minScale.
        if (isScale && minScale == currentScale || !isScale && maxScale == currentScale) return
        if (animator?.isRunning == true) {
            // Cancelling runs the old listener, which snaps the matrix to that animation's own
            // target; the new animation then begins at its fixed start value.
            animator?.cancel()
            animator = null
        }
        animator = if (isScale) {
            ValueAnimator.ofFloat(maxScale, minScale)
        } else {
            ValueAnimator.ofFloat(minScale, maxScale)
        }.apply {
            duration = 500
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    isStatic = false
                    currentScale = if (isScale) {
                        minScale
                    } else {
                        maxScale
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                    val endScale = if (isScale) {
                        minScale
                    } else {
                        maxScale
                    }
                    setScaleMatrix(endScale)
                    isStatic = false
                }

                override fun onAnimationStart(animation: Animator) {
                    // Freezes repainting of the parts so every frame only changes the matrix.
                    isStatic = true
                }
            })
            addUpdateListener {
                val scale = it.animatedValue as Float
                setScaleMatrix(scale)
            }
            start()
        }
    }

    /**
     * Rescales around the top center, as onSizeChanged does, and records the scale so
     * startScaleAnim can detect that the target is reached.
     */
    private fun setScaleMatrix(scale: Float) {
        scaleMatrix.reset()
        scaleMatrix.postScale(scale, scale, width / 2f, 0f)
        currentScale = scale
        invalidate()
    }

    private val tempMatrix = Matrix()

    // Draws the model parts back to front onto the cached bitmap.
    private fun drawBitmap(canvas: Canvas) {
        try {
            val module = personModule ?: return
            canvas.save()
            canvas.drawColor(Color.TRANSPARENT)
            // Clears the cache so parts missing from the new map do not linger from the previous
            // model.
            staticBitmap.eraseColor(Color.TRANSPARENT)
            // Later steps paint over earlier ones. The hair's "_0" layer sits behind the body and
            // face, its "_1" layer goes over the glasses, and the body's "_1" layer goes over the
            // clothes.
            for (step in 0..12) {
                when (step) {
                    0 -> draw(canvas, module, ModellingPartType.HAIR, "_0.webp")
                    1 -> draw(canvas, module, ModellingPartType.BODY, ".webp")
                    2 -> draw(canvas, module, ModellingPartType.FACE, ".webp")
                    3 -> draw(canvas, module, ModellingPartType.EYEBROW, ".webp")
                    4 -> draw(canvas, module, ModellingPartType.EYE, ".webp")
                    5 -> draw(canvas, module, ModellingPartType.NOSE, ".webp")
                    6 -> draw(canvas, module, ModellingPartType.MOUTH, ".webp")
                    7 -> draw(canvas, module, ModellingPartType.GLASSES, ".webp")
                    8 -> draw(canvas, module, ModellingPartType.HAIR, "_1.webp")
                    9 -> draw(canvas, module, ModellingPartType.SHOES, ".webp")
                    10 -> draw(canvas, module, ModellingPartType.TROUSERS, ".webp")
                    11 -> draw(canvas, module, ModellingPartType.CLOTHES, ".webp")
                    12 -> draw(canvas, module, ModellingPartType.BODY, "_1.webp")
                }
            }
            canvas.restore()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun draw(canvas: Canvas, mode: HashMap<String, ModellingPartData>, type: ModellingPartType, suffix: String) {
        if (mode.containsKey(type.partName)) {
            val data = mode[type.partName]
            if (data != null) {
                // The asset path combines the sex folder, the part name, the file name and the
                // layer suffix; a missing key, null data or an image that fails to load simply
                // skips that layer.
                val path = StorageConstants.MODELLING_LOCAL_PATH + "/modelling/${if (data.sex == SexType.MALE.value) "male" else "female"}/static/${data.partName}/${data.fileName}$suffix"
                val temp = LhBitmapManager.getAssetsBitmap(context, path)
                if (temp != null) {
                    initMatrix(temp)
                    canvas.drawBitmap(temp, tempMatrix, null)
                }
            }
        }
    }

    // Fits the part bitmap into the view once, centered; all parts share the same size.
    private fun initMatrix(bitmap: Bitmap) {
        // Example: a 600x1000 view and a 300x600 image give scaleX 2 and scaleY ≈1.667, so scale
        // ≈1.667; the scaled image is 500 wide, so dx = 50 and dy = 0.
        if (tempMatrix.isIdentity) {
            val scaleX = 1f * width / bitmap.width
            val scaleY = 1f * height / bitmap.height
            val scale = min(scaleX, scaleY)
            tempMatrix.postScale(scale, scale)

            val dx = (width - bitmap.width * scale) / 2
            val dy = (height - bitmap.height * scale) / 2
            tempMatrix.postTranslate(dx, dy)
        }
    }

    private val scaleMatrix = Matrix()
}
