/*
 * EditorElementLayout is a FrameLayout that inflates the editor layout and connects its
 * ElementControllerView to the scale layout and the element container. It relays every controller
 * event through innerEditorListener to the external editorListener, and adds a drag-to-delete zone
 * around the drag callbacks. It keeps the scene sprite list in SceneEntitySetMgr in step with the
 * views when elements are added, replaced, updated or deleted. It also manages the path and
 * replace mask overlays and the preview widget. The delete zone only works after the first layout
 * pass, because that is when seekDeletePosition sets centerX and centerY.
 */
package com.jalvetec.laihuabase.creative.editor

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import com.android.laihuabase.R
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.hardware.VibratorUtils
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.editor.controller.ElementControllerView
import com.jalvetec.laihuabase.creative.editor.controller.STATE_EDIT
import com.jalvetec.laihuabase.creative.editor.controller.STATE_IDLE
import com.jalvetec.laihuabase.creative.previews.SinglePreviewsWidget
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.creative.utils.deepCopySpriteAttribute
import com.jalvetec.laihuabase.creative.utils.getMaxLineWidthIndex
import com.jalvetec.laihuabase.creative.utils.getTextTotalHeight
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteLocalData
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.utils.getFontCachePath
import com.jalvetec.laihuabase.utils.getTypeFace
import com.jalvetec.xlog.JalvetecLogger
import kotlin.math.roundToInt
import kotlin.math.sqrt

class EditorElementLayout @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(ctx, attrs, defStyleAttr) {
    val TAG = javaClass.simpleName
    /**
     * Inflated with no parent, so the root's layout params are not applied; init then adds it as
     * this layout's only child.
     */
    internal val itemView = LayoutInflater.from(context).inflate(R.layout.layout_editor, null, false)
    private val scaleLayout = itemView.findViewById<MaterialScaleLayout>(R.id.scaleLayout)
    internal val elementContainerLayout = itemView.findViewById<MaterialLayout>(R.id.creative_material_layout)
    internal val controller = itemView.findViewById<ElementControllerView>(R.id.elementControllerView)
    private val replaceMaskView = itemView.findViewById<ReplaceMaskView>(R.id.replace_mask_view)
    private val pathMaskView = itemView.findViewById<PathMaskView>(R.id.path_mask_view)
    internal val deleteIcon = itemView.findViewById<ImageView>(R.id.ic_delete)
    private val previewsView = itemView.findViewById<SinglePreviewsWidget>(R.id.creative_previews_layout)
    /**
     * Set only by seekDeletePosition; one of the pair is always 0, so the delete zone sits on
     * either the left edge or the top edge.
     */
    internal var centerX = 0f    //中心点 用来判断是否进入删除区域
    internal var centerY = 0f
    private var mIsStatic = false
    internal val vibratorUtils by lazy {
        VibratorUtils(context)
    }
    private var replaceDismissListener: (() -> Unit)? = null
    internal var pathDismissListener: ((Boolean) -> Unit)? = null

    /**
     * Registered with the controller in init; every callback is forwarded to editorListener, and
     * only the three drag callbacks add delete-zone handling.
     */
    private val innerEditorListener = object : EditorListener {
        override fun onSceneMoved(dstPos: Int) {
            JalvetecLogger.d("call onSceneMoved $dstPos")
        }

        override fun onStartDrag() {
            // Cleared at each drag start, so the first entry into the zone during this drag
            // vibrates once.
            isVibrator = false
            if (mEnableDelete) {
                seekDeletePosition()
                showDeleteView()
            }
            editorListener?.onStartDrag()
        }

        // isVibrator stops repeated vibration while the touch stays inside the zone; ratio holds
        // the value last computed by contains.
        private var isVibrator = false
        private var ratio = 0f

        // Radius of the circular delete zone around (centerX, centerY), converted from 60 dp to
        // pixels.
        private val radius = dip2px(60f)

        override fun onDragging(width: Int, height: Int, touchX: Float, touchY: Float) {
            if (mEnableDelete) {
                // The zone affects only the current sprite; with no current sprite the event is
                // just forwarded.
                SceneEntitySetMgr.getCurrentSprite()?.let {
                    //判断是否在删除区域内
                    if (contains(touchX, touchY)) {    //若在删除区域
                        if (!isVibrator) {
                            vibratorUtils.vibratorShort()
                            isVibrator = true
                        }
                        // contains has just updated ratio, so the sprite gets a shrink factor
                        // based on its distance from the zone centre.
                        it.localData.setDelete(true)
                        it.localData.setRatio(ratio)
                        deleteIcon.setImageResource(R.drawable.ic_delete_open)
                    } else {
                        isVibrator = false
                        it.localData.setDelete(false)
                        // Outside the zone the sprite returns to full size and is no longer marked
                        // for deletion.
                        it.localData.setRatio(1f)
                        deleteIcon.setImageResource(R.drawable.ic_delete_close)
                    }
                }
            }
            editorListener?.onDragging(width, height, touchX, touchY)
        }

        override fun onStopDrag(touchX: Float, touchY: Float, isDetele: Boolean) {
            // The forwarded delete flag is recomputed from the drop point, and stays false when
            // deletion is disabled.
            var isDetele = false
            if (mEnableDelete) {
                hideDeleteView()
                isDetele = contains(touchX, touchY)
            }
            editorListener?.onStopDrag(touchX, touchY, isDetele)
        }

        // ratio = 1 - (radius - distance) / radius, which equals distance / radius. At the centre
        // it is 0, at half the radius it is 0.5, and at the edge it is 1, so the sprite shrinks as
        // it nears the centre. Outside the zone ratio is left unchanged.
        private fun contains(touchX: Float, touchY: Float): Boolean {
            val dx = touchX - centerX
            val dy = touchY - centerY
            val distance = sqrt(dx * dx + dy * dy)
            val contains = distance <= radius
            if (contains) {                 //根据位置计算缩放大小
                ratio = 1f - (radius - distance) / radius
            }
            return contains
        }


        override fun onSelectedElement(sprite: Sprite, index: Int, isChanged: Boolean) {
            editorListener?.onSelectedElement(sprite, index, isChanged)
        }

        override fun cancelSelected() {
            editorListener?.cancelSelected()
        }

        override fun doubleTap(sprite: Sprite, index: Int) {
            editorListener?.doubleTap(sprite, index)
        }

        override fun doubleTapSubtitle() {
            editorListener?.doubleTapSubtitle()
        }

        override fun doubleSelected(sprite: Sprite, index: Int) {
            editorListener?.doubleSelected(sprite, index)
        }

        override fun editSingleTap(sprite: Sprite, index: Int) {
            editorListener?.editSingleTap(sprite, index)
        }

        override fun notifyElementUpdate(sprite: Sprite, index: Int) {
            editorListener?.notifyElementUpdate(sprite, index)
        }

        override fun onStartScaleAndRotate() {
            editorListener?.onStartScaleAndRotate()
        }

        override fun onStopScaleAndRotate() {
            editorListener?.onStopScaleAndRotate()
        }

        override fun onStartScaleLayout() {
            editorListener?.onStartScaleLayout()
        }

        override fun onStopScaleLayout() {
            editorListener?.onStopScaleLayout()
        }
    }

    init {
        // The controller receives the scale layout and the element container before its listener
        // is attached and the view is added.
        controller.initLayout(scaleLayout, elementContainerLayout)
        controller.addEditorListener(innerEditorListener)
        addView(itemView)
        // Before the first layout, bounds and the icon size are 0, so the delete position is
        // computed once layout has run; the listener then removes itself so it runs only once.
        itemView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                seekDeletePosition()
                itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * 寻找删除控件最适合的位置
     */
    internal fun seekDeletePosition() {
        // Compares the left gap with the top gap around the scaled content. Example: bounds left
        // 0, top 200, bottom 1000 takes the first branch, so the icon sits on the left edge,
        // centerY = 600 and topMargin = 600 - iconHeight/2. Otherwise the icon is centred
        // horizontally on the top edge.
        val bounds = scaleLayout.getBounds()
        if (bounds.left < bounds.top) {
            deleteIcon.layoutParams = (deleteIcon.layoutParams as FrameLayout.LayoutParams).apply {
                leftMargin = 0
                topMargin = ((bounds.bottom + bounds.top) / 2 - deleteIcon.height / 2).toInt()
            }
            centerX = 0f
            centerY = (bounds.bottom + bounds.top) / 2f
        } else {
            deleteIcon.layoutParams = (deleteIcon.layoutParams as FrameLayout.LayoutParams).apply {
                leftMargin = ((bounds.right + bounds.left) / 2 - deleteIcon.width / 2).toInt()
                topMargin = 0
            }
            centerX = (bounds.right + bounds.left) / 2f
            centerY = 0f
        }
    }

    /**
     * After rescaling, the controller and any visible mask are redrawn so their overlays match the
     * new scale.
     */
    fun scaleScale(scaleHeight: Int) {
        scaleLayout.scaleScale(scaleHeight)
        controller.invalidate()
        if (replaceMaskView.isShow()) {
            replaceMaskView.invalidate()
        }
        if (pathMaskView.isShow()) {
            pathMaskView.invalidate()
        }
    }

    //显示删除区域
    internal fun showDeleteView() {
        // The start action places the icon one icon-width off to the left, then it slides to
        // translation 0 over 300 ms.
        deleteIcon.animate()
                .translationX(0f)
                .translationY(0f)
                .withStartAction {
                    deleteIcon.visibility = View.VISIBLE
                    deleteIcon.translationX = -deleteIcon.width.toFloat()
                }
                .setDuration(300)
                .start()
    }

    fun setIsStatic(mIsStatic: Boolean) {
        this.mIsStatic = mIsStatic
    }

    //隐藏删除区域
    internal fun hideDeleteView() {
        // Uses the same left-or-top branch as seekDeletePosition, slides the icon out past that
        // edge, and sets it to GONE when the animation ends.
        val bounds = scaleLayout.getBounds()
        var translateX = 0f
        var translateY = 0f
        if (bounds.left < bounds.top) {
            translateX = bounds.left - deleteIcon.width
        } else {
            translateY = bounds.top - deleteIcon.height
        }
        deleteIcon.animate()
                .translationX(translateX)
                .translationY(translateY)
                .withStartAction {
                    deleteIcon.translationX = 0f
                    deleteIcon.translationY = 0f
                }
                .withEndAction {
                    deleteIcon.visibility = View.GONE
                }
                .setDuration(300)
                .start()
    }

    /**
     * Replaces any previous listener rather than adding another; passing null stops forwarding.
     */
    fun addEditorListener(editorListener: EditorListener? = null) {
        this.editorListener = editorListener
    }

    /**
     * Returns whether an animation was playing before the cancel, so the caller can tell whether
     * anything was stopped.
     */
    fun cancelAnim(): Boolean {
        val isPlaying = isPlayingAnim()
        if (isPlaying) {
            elementContainerLayout.cancelAllAnim()
        }
        return isPlaying
    }

    fun isPlayingAnim(): Boolean {
        return elementContainerLayout.isChildPlayingAnim()
    }

    //通知更新
    fun notifyDataChange() {
        elementContainerLayout.notifyDataChange()
    }

    fun preloadSceneRender(index: Int) {
        elementContainerLayout.preloadRender(index)
    }

    //更新字幕
    fun notifySubtitleChnage() {
        elementContainerLayout.updateSubtitle()
    }

    //重置控制器
    fun reset() {
        controller.setState(STATE_IDLE)
    }

    //隐藏控制框
    fun hideControllerFrame() {
        controller.setShowFrame(false)
    }

    //显示控制框
    fun showControllerFrame() {
        controller.setShowFrame(true)
    }

    //隐藏路径遮盖层
    fun hidePathMaskView(isQuitEdit: Boolean) {
        pathMaskView.dismiss(isQuitEdit)
    }

    //播放路径动画
    fun playPathAnimation() {
        pathMaskView.playAnim()
    }

    //显示或隐藏路径遮盖层
    fun setVisiblePathMaskView(visible: Boolean, isPlay: Boolean) {
        if (visible) showPathMaskView(isPlay) else hidePathAnimMask()
    }

    /**
     * Does nothing if the path mask is already visible or there is no current sprite. While the
     * mask shows the sprite, the container hides it and controller touches are disabled; mask
     * rotation is mirrored to the controller. Each call attaches new rotate and dismiss listeners.
     */
    fun showPathMaskView(isPlay: Boolean) {
        if (isShowPathView()) {
            return
        }
        val targetSprite = SceneEntitySetMgr.getCurrentSprite() ?: return
        controller.setEnabled(false)
        elementContainerLayout.setSpriteVisible(targetSprite, false)
        pathMaskView.updateSprite(targetSprite)
        pathMaskView.addRotateListener(object : PathAnimView.RotateListener {
            override fun onRotateStart() {
            }

            override fun onRotating(rotate: Float) {
                controller.setCurrentRotateDegree(rotate)
            }

            override fun onRotateStop() {

            }
        })
        pathMaskView.setScaleLayout(scaleLayout)
        // On dismiss, touches and sprite visibility are restored. When isQuitEdit is true, the
        // selection is also cleared before the external path listener runs.
        pathMaskView.addDissmissListener { isQuitEdit ->
            controller.setEnabled(true)
            if (isQuitEdit) {
                controller.setState(STATE_IDLE)
                editorListener?.cancelSelected()
            }
            elementContainerLayout.setSpriteVisible(targetSprite, true)
            pathDismissListener?.invoke(isQuitEdit)
        }
        if (isPlay) {
            pathMaskView.playAnim()
        }
    }

    fun setOnPathDismissListener(listener: ((Boolean) -> Unit)?) {
        pathDismissListener = listener
    }

    private fun hidePathAnimMask() {
        hidePathMaskView(false)
    }

    //交换图层
    fun swapElementLayer(from: Int, to: Int) {
        elementContainerLayout.swapElementLayer(from, to)
    }

    //翻转
    fun flip() {
        elementContainerLayout.flip()
    }

    fun setLayer(sprite: Sprite, layer: Int): Int {
        return elementContainerLayout.setLayer(sprite, layer)
    }

    fun setBackground() {
        elementContainerLayout.setBackground()
    }

    fun setFilter() {
        elementContainerLayout.notifyFilter()
    }

    /**
     * The sprite is registered in SceneEntitySetMgr before its view is created. The controller
     * state follows the sprite's selected flag, and index -1 is passed through unchanged to both.
     */
    fun addElement(isFromUser: Boolean, sprite: Sprite, index: Int = -1) {
        SceneEntitySetMgr.addSprite(sprite, index)
        val state = if (sprite.localData.isSelect()) STATE_EDIT else STATE_IDLE
        elementContainerLayout.addElement(isFromUser, sprite, index)
        controller.setState(state)
    }

    fun isReplace(): Boolean {
        return replaceMaskView.getVisibility() == View.VISIBLE
    }

    fun showReplace() {
        val select = SceneEntitySetMgr.getCurrentSprite()
        select?.let {
            showReplaceView(it)
        }
    }

    /**
     * Does nothing when there is no current sprite. A failed attribute copy is only printed, and
     * the replacement still goes ahead. After the swap, text sprites stay in edit state; other
     * sprites go idle and, if clearSelect is set, the selection is cancelled.
     */
    fun replaceElement(sprite: Sprite, autoPlay: Boolean, isCopyAttribute: Boolean = true, clearSelect: Boolean) {
        val select = SceneEntitySetMgr.getCurrentSprite()
        if (select != null) {
            if (isCopyAttribute) {
                try {
                    deepCopySpriteAttribute(select, sprite)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            replaceMaskView.dismiss()
            replaceElement(select, sprite, autoPlay) {
                if (sprite is TextSprite) {
                    controller.setState(STATE_EDIT)
                } else {
                    controller.setState(STATE_IDLE)
                    if (clearSelect) {
                        editorListener?.cancelSelected()
                    }
                }
            }
        }
    }

    /**
     * Keeps layer order by inserting the new sprite at the old index. Example: [a, b, c] with b
     * replaced by d gives [a, d, c]. If oldSprite is not in the scene, nothing changes and the
     * callback is not called.
     */
    fun replaceElement(oldSprite: Sprite, newSprite: Sprite, autoPlay: Boolean, callback: (() -> Unit)? = null) {
        val index = SceneEntitySetMgr.mScene.sprites.indexOf(oldSprite)
        if (index < 0) {
            return
        } else {
            SceneEntitySetMgr.mScene.sprites.remove(oldSprite)
            SceneEntitySetMgr.mScene.sprites.add(index, newSprite)
        }
        elementContainerLayout.replaceElement(oldSprite, newSprite, autoPlay, callback)
    }

    //更新元素
    fun updateElement(sprite: Sprite, localData: SpriteLocalData? = null) {
        SceneEntitySetMgr.mScene.let {
            if (it.sprites.contains(sprite)) {
                localData?.let {
                    sprite.localData = localData
                }
                //更新字词
                if (sprite is TextSprite) {
                    // Finds the viewbox centre through the current matrix, un-rotates the matrix
                    // around that point to read a scale-free translation, then builds a matrix
                    // with only that translation plus the same rotation about the same centre.
                    val matrix = Matrix().also {
                        val localDataMatrix = sprite.localData.getMatrix()
                        val viewBox = sprite.localData.getViewbox()
                        val width = viewBox.width()
                        val height = viewBox.height()
                        val scaleX = sprite.localData.getScaleX()
                        sprite.localData.getScaleY()
                        val rotate = sprite.localData.getRotate()
                        JalvetecLogger.d("scaleX $scaleX - width $width")
                        val centerPoint = MatrixUtils.getPointByMatrix(sprite.localData.getMatrix(), width / 2, height / 2f)
                        localDataMatrix.postRotate(-rotate, centerPoint.x, centerPoint.y)
                        val tx = MatrixUtils.getTransX(localDataMatrix)
                        val ty = MatrixUtils.getTransY(localDataMatrix)
                        it.reset()
                        it.postTranslate(tx, ty)
                        it.postRotate(rotate, centerPoint.x, centerPoint.y)
                    }
                    // If the font name is valid but the typeface lookup returns null, the paint
                    // keeps its default typeface.
                    val textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
                        this.textSize = sprite.font.fontSize
                        if (sprite.font.fontTypeFace.isValid()) {
                            getTypeFace(sprite.font.fontTypeFace.getFontCachePath())?.let {
                                this.typeface = it
                            }
                        } else {
                            this.typeface = null
                        }
                    }
                    // Uses the Builder on API 23 and above and the constructor below that, with
                    // the same settings: wrap width is the viewbox width rounded, spacing
                    // multiplier 1, extra spacing 0, padding included.
                    val staticLayout = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        val width = sprite.localData.getViewbox().width().roundToInt()
                        val builder = StaticLayout.Builder.obtain(sprite.text, 0, sprite.text.length, textPaint, width)
                        builder.setLineSpacing(0f, 1f) //设置行距
                        builder.setIncludePad(true)//设置包括文字周围的内距
                        builder.setAlignment(Layout.Alignment.ALIGN_NORMAL)//设置文字对齐
                        builder.build()
                    } else {
                        StaticLayout(sprite.text, textPaint, sprite.localData.getViewbox().width().roundToInt(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)
                    }
                    val viewBox = sprite.localData.getViewbox()
                    // StaticLayout width equals the wrap width passed in, so the viewbox keeps its
                    // rounded width and takes the height of the re-wrapped text.
                    val textWidth = staticLayout.width.toFloat()    //实际宽度
                    val minWidth = staticLayout.getLineWidth(staticLayout.getMaxLineWidthIndex())  //最宽一行的宽度
                    viewBox.set(0f, 0f, textWidth, staticLayout.getTextTotalHeight().toFloat())
                    JalvetecLogger.d("textW $textWidth viewBox $viewBox minWidth $minWidth")
                    sprite.localData.setMatrix(matrix)
                    sprite.localData.setViewbox(viewBox)
                    // Scale is reset to 1 because the rebuilt matrix and viewbox already give the
                    // sprite its size.
                    sprite.localData.setScaleX(1f)
                    sprite.localData.setScaleY(1f)
                }

                controller.setData(sprite)
                controller.invalidate()
                elementContainerLayout.updateElement(sprite)
            }
        }
    }

    fun cancelSelected() {
        controller.setState(STATE_IDLE)
    }

    fun getControllerAction() = controller.getCurrentAction()

    /**
     * Index -1 means no element and returns early. The view is removed only if the manager
     * returned a sprite, but the controller goes idle in every case past the guard.
     */
    fun deleteElementAt(index: Int) {
        if (index == -1) return
        val sprite = SceneEntitySetMgr.removeSpriteAt(index)
        sprite?.let {
            elementContainerLayout.deleteMaterialAtIndex(sprite)
        }
        controller.setState(STATE_IDLE)
    }

    /**
     * Controller touches are disabled while the mask is shown. The parent matrix lets the mask
     * line up with the scaled content, and dismissing it restores touches and the idle state.
     */
    fun showReplaceView(sprite: Sprite) {
        controller.setEnabled(false)
        val matrix = scaleLayout.getParentMatrix()
        replaceMaskView.updateSprite(sprite, matrix)
        replaceMaskView.addDissmissListener {
            replaceDismissListener?.invoke()
            controller.setEnabled(true)
            controller.setState(STATE_IDLE)
        }
    }

    internal var editorListener: EditorListener? = null
    var mEnableDelete = true

    fun transformVertexs(matrix: Matrix, rectF: RectF): FloatArray {
        return scaleLayout.transformVertexs(matrix, rectF)
    }

    /**
     * Any visible path mask (dismissed as quitting edit) and replace mask are closed first. The
     * preview takes the scale layout's bounds and child matrix, then fades in over the given
     * duration and starts when the fade begins.
     */
    fun startPreviews(duration: Long) {
        if (pathMaskView.isShow()) {
            pathMaskView.dismiss(true)
        }
        if (replaceMaskView.isShow()) {
            replaceMaskView.dismiss()
        }
        val bound = scaleLayout.getBounds()
        previewsView.setLayoutBound(bound)
        previewsView.setParentMatrix(scaleLayout.getChildMatrix())
        previewsView.animate().alpha(1f).withStartAction {
            previewsView.start()
        }.setDuration(duration).start()
    }

    /**
     * Counts as playing only at full opacity, so it returns false during the fade-in and after
     * showExitPreviewsAni fades it out.
     */
    fun isPreviewsPlaying(): Boolean {
        return previewsView.getAlpha() == 1f
    }

    fun cancelPreviews() {
        previewsView.cancelPreviews()
    }

    fun updatePreviewsScene() {
        previewsView.updateScenes()
    }

    fun showExitPreviewsAni(duration: Long) {
        previewsView.animate().alpha(0f).setDuration(duration).start()
    }

    fun setMode(mode: Int) {
        controller.setMode(mode)
    }

    fun isLeftEdge(offsetX: Float) = scaleLayout.isLeftEdge(offsetX)
    fun isRightEdge(offsetX: Float) = scaleLayout.isRightEdge(offsetX)

    /**
     * Only acts when the scale is not 1. The reset waits for the next global layout and runs once,
     * because the listener removes itself.
     */
    fun resetScale() {
        if (scaleLayout.getScale() != 1f) {
            scaleLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    scaleLayout.reset()
                    scaleLayout.invalidate()
                    scaleLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    fun playElementAnim(renderType: RenderType) {
        elementContainerLayout.playElementAnim(renderType)
    }

    fun notifyElementBySprite(sprite: Sprite) {
        elementContainerLayout.invalidateElementView()
    }

    fun setSelectedSprite(sprite: Sprite) {
        controller.setState(STATE_EDIT)
    }

    fun setOnReplaceDismissListener(listener: (() -> Unit)?) {
        replaceDismissListener = listener
    }

    fun isShowPathView(): Boolean {
        return pathMaskView.getVisibility() == View.VISIBLE
    }

    fun tryLoadMaterialResource(url:String){
        elementContainerLayout.tryLoadMaterial(url)
    }

    fun notifyStartDownMaterial(url:String){
        elementContainerLayout.notifyStartDownloadMaterial(url)
    }

    //中心点吸附
    fun midPointInView() {
        controller.midPointInView()
    }

    fun setRotate(rotate: Int) {
        controller.setRotate(rotate)
    }

    fun enableTouch(enable: Boolean) {
        controller.setEnabled(enable)
    }

    /**
     * Read by innerEditorListener at drag start, during dragging and at drag stop; turning it off
     * mid-drag affects the remaining callbacks.
     */
    fun enableDelete(enable: Boolean) {
        this.mEnableDelete = enable
    }

    fun updateLockStatus() {
        controller.invalidate()
    }
}
