/*
 * IllustrateMgr is a process-wide singleton that holds the state of one illustrated presentation:
 * the template copy, an edit and a preview setting bean, the current scene index, the video volume
 * and the per-scene background URLs. setTemplateModel fills the URL list and registers placeholder
 * scenes with IllustrateModelMgr, getAnimModelBgUrl reads the list, and releaseTemplate or release
 * clear it again. The path helpers measure lengths and positions across every contour of SVG path
 * data. The two matrix methods write an interpolated transform, driven by the animator bean's
 * progress, into a Matrix owned by the caller, reusing scratch arrays stored on the object between
 * calls.
 */
package com.jalvetec.laihuabase.illustrate

import android.content.Context
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.RectF
import com.jalvetec.androidsvg.SVG
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.illustrate.bean.IllustrateAnimatorBean
import com.jalvetec.laihuabase.illustrate.bean.IllustrateSettingBean
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.illustrate.Bounds
import com.jalvetec.laihuabase.model.illustrate.IllustrateScene
import com.jalvetec.laihuabase.model.illustrate.IllustrateSlots
import com.jalvetec.laihuabase.model.illustrate.Transform
import com.jalvetec.laihuabase.model.illustrate.Translate
import com.jalvetec.laihuabase.utils.calcMatrixDifference
import com.jalvetec.xlog.JalvetecLogger
import kotlin.math.abs

object IllustrateMgr {

    /**
     * Evaluated lazily on first use, so a change to the stored flag after that is not seen by
     * isEnableDebugPrint.
     */
    private val mEnableInfoPrint by lazy { SPUtils.getBoolean("develop_illustrate_info", false) }

    private var mTemplateModel: TemplateModel? = null
    private val mPreviewsSettingBean = IllustrateSettingBean()
    private val mEditSettingBean = IllustrateSettingBean()

    var mAnimCurrTime = 0
    private var mCurrIndex = 0
    private var mVideoVolume = 1f
    private val mPathMeasure = PathMeasure()

    /**
     * Holds one entry per template scene, in scene order, with an empty string where the scene had
     * no background URL.
     */
    private val mAnimDraftBgUrlList = ArrayList<String>()

    private var mDefaultCameraResolutionWidth = 480

    var mAnimCurrIndex = 0

    fun init(context: Context) {
        mPreviewsSettingBean.apply {
            enableCamera = true
        }
        mEditSettingBean.apply {
            waterMarkUrl = null
        }
    }

    /** Index of the scene shown now (same as getCurrIndex / setCurrIndex). */
    var currIndex: Int
        /**
         * The JvmName annotations keep these accessors from compiling to the same JVM signatures
         * as the explicit getCurrIndex and setCurrIndex below.
         */
        @JvmName("currIndexValue") get() = mCurrIndex
        @JvmName("assignCurrIndex") set(value) {
            mCurrIndex = value
        }

    /** Volume 0..1 of the presentation's videos (same as getVideoVolume / setVideoVolume). */
    var videoVolume: Float
        @JvmName("videoVolumeValue") get() = mVideoVolume
        @JvmName("assignVideoVolume") set(value) {
            setVideoVolume(value)
        }

    /** The presentation template in use (same as getTemplateModel). */
    val templateModel: TemplateModel?
        @JvmName("templateModelValue") get() = mTemplateModel

    fun setCurrIndex(index: Int) {
        mCurrIndex = index
    }

    fun getCurrIndex(): Int {
        return mCurrIndex
    }

    /**
     * Video volume, mAnimCurrTime and mAnimCurrIndex are left as they are.
     */
    fun release() {
        releaseTemplate()
        mPreviewsSettingBean.reset()
        mEditSettingBean.reset()
        mCurrIndex = 0
    }

    fun releaseTemplate() {
        mTemplateModel = null
        mAnimDraftBgUrlList.clear()
    }


    fun getVideoVolume(): Float = mVideoVolume

    fun setVideoVolume(volume: Float) {
        mVideoVolume = volume
    }

    // type 0 is the edit setting, everything else the preview setting
    fun getSettingBean(type: Int): IllustrateSettingBean {
        return when(type) {
            0 -> mEditSettingBean
            else -> mPreviewsSettingBean
        }
    }

    fun isEnableDebugPrint(): Boolean {
        return mEnableInfoPrint
    }

    /**
     * Walks the contours in order until the running length reaches distance. Example with contours
     * of length 100 and 50 and distance 120: the first pass asks for 120, which getPosTan pins to
     * the end of contour one, and the length becomes 100. Since 120 > 100, the second pass asks
     * for 120 − 100 = 20 on contour two and stops at length 150. A distance past the total length
     * yields the pinned end of the last contour.
     */
    fun getPosition(pathObj: Path, distance: Float): PointF {
        //画笔到达的位置坐标
        var pointF = PointF()
        // Passed as getPosTan's position output, so it receives x and y rather than a tangent.
        val tan = FloatArray(2)
        // 初始化
        val pathMeasure = PathMeasure()
        tan[1] = 0f
        tan[0] = tan[1]
        pathMeasure.setPath(pathObj, false)
        var pathLength = 0f
        var newDistance = distance
        do {
            if (distance >= pathLength || pathLength == 0f) {
                if (pathLength != 0f)
                    newDistance = distance - pathLength
            } else
                newDistance = distance
            pathMeasure.getPosTan(newDistance, tan, null)
            pointF.x = tan[0]
            pointF.y = tan[1]
            pathLength += pathMeasure.length  //相对于当前contour的长度
        } while (distance > pathLength && pathMeasure.nextContour())
        return pointF
    }

    /**
     * Sums the lengths of all contours using the shared mPathMeasure, with contours left open.
     */
    fun getPathLength(path: Path): Float {
        var length = 0F
        mPathMeasure.setPath(path, false)
        do {
            length += mPathMeasure.length // 获得曲线的长度
        } while (mPathMeasure.nextContour())
        return length
    }

    fun getPathObj(path: String?): Path {
        // For null or empty data, returns a path holding only a moveTo at the origin, whose
        // measured length is 0.
        if(path.isNullOrEmpty()) {
            return Path().apply {
                moveTo(0f,0f)
            }
        } else {
            return SVG.parsePath(path)
        }
    }

    fun getTemplateModel(): TemplateModel? {
        return mTemplateModel
    }

    fun setTemplateModel(model: TemplateModel) {
        // The background URLs of this copy's scenes are moved into mAnimDraftBgUrlList and then
        // nulled on the scenes. The list is appended to, not cleared, so its indexes match scene
        // indexes only when releaseTemplate ran before this call.
        mTemplateModel = model.copy()
        mTemplateModel?.let {
            it.scenes.forEachIndexed { index, illustrateScene ->
                illustrateScene.background?.url?.let { url ->
                    mAnimDraftBgUrlList.add(url)
                } ?: run {
                    mAnimDraftBgUrlList.add("")
                }
                illustrateScene.background = null
                // Placeholder scene carrying the template's index, a zeroed slot and empty lists,
                // registered with IllustrateModelMgr under the same index.
                val defaultScene = IllustrateScene(index, IllustrateSlots("", 0f, Bounds(0f, 0f), Transform(0f,0f, Translate(0f,0f)), 0), arrayListOf(), arrayListOf())
                IllustrateModelMgr.addScene(index, defaultScene)
            }
        }
    }

    fun getAnimModelBgUrl(index: Int): String {
        if (mAnimDraftBgUrlList.isEmpty()) {
            return ""
        }
        // An index outside the list falls back to the first entry. For example, with 3 entries,
        // index 5 or −1 returns entry 0.
        return if (index in 0..mAnimDraftBgUrlList.lastIndex) {
            mAnimDraftBgUrlList[index]
        } else {
            mAnimDraftBgUrlList.first()
        }
    }

    fun isUseFromJalvetecTemplate(): Boolean {
        return mTemplateModel != null
    }

    fun getCameraResolutionWidth(): Int {
        return mDefaultCameraResolutionWidth
    }

    private val mFromValues = FloatArray(9)
    private val mToValues = FloatArray(9)
    private val mResultValues = FloatArray(9)
    private val mResultMatrix = Matrix()
    private val mFromVisualsValues = FloatArray(9)
    private val mToVisualsValues = FloatArray(9)
    private val mResultVisualsValues = FloatArray(9)
    private val mResultVisualsMatrix = Matrix()
    /**
     * Interpolates from fromMatrix to endMatrix by bean.progress, then writes the inverse into
     * matrix and scales it by the end matrix's x scale. If the interpolated matrix cannot be
     * inverted, Matrix.invert leaves matrix unchanged and returns false, which is only logged.
     */
    fun calcSceneCanvasMatrix(bean: IllustrateAnimatorBean?, matrix: Matrix, viewBox: RectF) {
        bean ?: return
        bean.fromMatrix.getValues(mFromValues)
        bean.endMatrix.getValues(mToValues)
        val scale = mToValues[Matrix.MSCALE_X]
        JalvetecLogger.d("计算动画Matrix from ${mFromValues[Matrix.MSCALE_X]} - to ${mToValues[Matrix.MSCALE_X]}")
        calcMatrixDifference(mFromValues, mToValues, mResultValues, bean.progress)
        mResultMatrix.setValues(mResultValues)
        val invert = mResultMatrix.invert(matrix)
        matrix.postScale(scale, scale)
        // Longer animations get an extra zoom around the viewBox centre on top of the inverted
        // matrix.
        if (bean.duration > 1800) {//转场动画，增加一个缩放，实现转场效果
            val fx = mFromValues[Matrix.MTRANS_X]
            val fy = mFromValues[Matrix.MTRANS_Y]

            val tx = mToValues[Matrix.MTRANS_X]
            val ty = mToValues[Matrix.MTRANS_Y]
            // This inner scale is the reciprocal of the end matrix's x scale and shadows the outer
            // value for the rest of the block.
            val scale = 1 / scale
            val height = scale * viewBox.height()
            //计算缩放系数
            val p = IllustrateModelMgr.calcP(PointF(fx, fy), PointF(tx, ty), height)
            //画布面积
            val canvasArea = scale * viewBox.width() * (scale * viewBox.height())
            //微件所占面积
            val modelArea = scale * viewBox.width() * (scale * viewBox.height())

            val diff = (canvasArea / modelArea)
            JalvetecLogger.d("计算转场动画 p $p height $height diff $diff")

            val diffConst = 10f // 设置一个参数，保证每次动画切换时，画布围绕中心进行缩放

            val max = diffConst / (p + diffConst)
            val value = 1 - max

            val progress = abs(bean.progress - 0.5f)

            // The zoom dips to max at the midpoint and returns to 1 at both ends. Example with p =
            // 10: max = 10 / 20 = 0.5 and value = 0.5. At progress 0 or 1, 0.5 · 0.5 · 2 + 0.5 =
            // 1. At progress 0.5, the zoom is 0.5.
            val scaleProgress = progress * value * 2f + max
            matrix.postScale(scaleProgress, scaleProgress, viewBox.centerX(), viewBox.centerY())
            JalvetecLogger.d("转场动画 ${bean.progress} scale $scaleProgress min $max，diff $diff ,start $canvasArea,end $modelArea , p $p ")
        }
        JalvetecLogger.d("计算转场matrix $mResultMatrix - $matrix res - $invert")
    }

    /**
     * Only the translation entries of the two visuals matrices are interpolated, so any scale or
     * rotation they hold does not reach the result. Example: a from x of 0, a to x of 100 and
     * progress 0.25 give x = 25.
     */
    fun calcVisualsCanvasMatrix(bean: IllustrateAnimatorBean?, matrix: Matrix, viewBox: RectF) {
        bean ?: return
        bean.fromVisualsMatrix.getValues(mFromVisualsValues)
        bean.endVisualsMatrix.getValues(mToVisualsValues)

        val x = mFromVisualsValues[Matrix.MTRANS_X] + ((mToVisualsValues[Matrix.MTRANS_X] - mFromVisualsValues[Matrix.MTRANS_X]) * bean.progress)
        val y = mFromVisualsValues[Matrix.MTRANS_Y] + ((mToVisualsValues[Matrix.MTRANS_Y] - mFromVisualsValues[Matrix.MTRANS_Y]) * bean.progress)

        matrix.reset()
        val scale = 0.42006922f
        val scaleInv = 2.3805602f
        // The two translations commute, so the net offset is the viewBox centre minus the
        // interpolated offset divided by scale.
        matrix.preTranslate(-(x / scale), -(y / scale))
        matrix.preTranslate(viewBox.centerX(), viewBox.centerY())


        JalvetecLogger.d("计算全局装饰物位置 $matrix,scale $scale,$scaleInv")
    }
}
