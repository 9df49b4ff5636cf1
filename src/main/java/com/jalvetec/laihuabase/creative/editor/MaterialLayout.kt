/*
 * Draws one editing scene as layered content: a background (or plain white), the sprite elements
 * held by a single CreativeElementView child, an optional filter overlay and an optional subtitle,
 * in that order. The current scene and template are read from SceneEntitySetMgr each time a notify
 * or update method runs, so callers change that shared state first and then call notifyDataChange,
 * notifyFilter, updateSubtitle or a sprite method here. Background and filter drawables load
 * asynchronously and invalidate the layout when ready. Sprite add, remove, reorder and animation
 * calls are forwarded to the element view.
 */
package com.jalvetec.laihuabase.creative.editor

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.drawable.BackgroundDrawable
import com.jalvetec.laihuabase.creative.drawable.FilterDrawable
import com.jalvetec.laihuabase.creative.drawable.SubtitleDrawable
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.creative.widget.CreativeElementView
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.LottieSprite
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SubtitleItemData
import com.jalvetec.laihuabase.model.hasSubtitle
import com.jalvetec.laihuabase.utils.SubtitleStyleMgr
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.VideoDemuxer

import io.reactivex.functions.Action

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MaterialLayout : FrameLayout {
    val TAG: String = javaClass.simpleName

    private var backgroundDrawable: BackgroundDrawable? = null

    //滤镜
    private var filterDrawable: FilterDrawable? = null
    /**
     * Counts from zero to the filter video's length in milliseconds while it runs; notifyFilter
     * creates it, and it is cancelled before any filter reload and by cancelAllAnim.
     */
    var mFilterAnimator: ValueAnimator? = null
    /**
     * Frame time passed to filterDrawable.render in dispatchDraw; reset to 0 for each new filter
     * and advanced by mFilterAnimator.
     */
    var mFilterAnimationTime: Int = 0

    /**
     * The only child view, added in every constructor, so super.dispatchDraw paints the sprites
     * between the background and the filter.
     */
    private val mCreativeElementView: CreativeElementView

    constructor(ctx: Context) : super(ctx) {
        mCreativeElementView = CreativeElementView(context)
        addView(mCreativeElementView)
    }

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        mCreativeElementView = CreativeElementView(context)
        addView(mCreativeElementView)
    }

    constructor(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {
        mCreativeElementView = CreativeElementView(context)
        addView(mCreativeElementView)
    }

    /**
     * 预加载元素model
     */
    fun preloadRender(index: Int) {
        // Indexes up to and including the scene count pass this check; getScenes may still return
        // null, and then nothing is preloaded.
        if (index <= SceneEntitySetMgr.mTemplateModel.scenes.size) {
            SceneEntitySetMgr.getScenes(index)?.sprites?.let { list ->
                list.forEach {
                    mCreativeElementView.preloadElement(it)
                }
            }
        }
    }

    /**
     * 更新全部数据
     */
    fun notifyDataChange() {
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("切换场景更新元素")
        // Old renders are removed before the new scene's sprites are added, so elements from two
        // scenes never stack.
        removeAllSprite()
        val startTime = System.currentTimeMillis()

        notifyBackground()
        updateFilter()
        JalvetecLogger.d("切换场景，更新背景耗时" + (System.currentTimeMillis() - startTime) + "毫秒")

        val startTime2 = System.currentTimeMillis()
        // Sprites are appended in list order, so a later sprite in mScene.sprites renders above an
        // earlier one.
        SceneEntitySetMgr.mScene.sprites.forEach { sprite ->
            insertItem(sprite)
        }
        JalvetecLogger.d("切换场景，更新元素耗时" + (System.currentTimeMillis() - startTime2) + "毫秒")
        updateSubtitle()
    }

    // notify background
    private fun notifyBackground() {
        // Cleared first so a scene without a background falls back to the white fill in
        // dispatchDraw.
        backgroundDrawable = null
        if (SceneEntitySetMgr.mScene.background != null) {
            SceneEntitySetMgr.mScene.background?.let {
                backgroundDrawable = BackgroundDrawable(it).apply {
                    tryLoadMaterialResource()
                    // The drawable is kept as soon as it is created; the success callback only
                    // redraws once frame 0 has loaded.
                    preLoad(0, true, false).subscribe({
                        this@MaterialLayout.invalidate()
                    }, { ex -> ex.printStackTrace() })
                }
            }
        }
        invalidate()
    }

    /**
     * 场景开启滤镜时重新加载滤镜
     */
    fun updateFilter() {
        val specialEffects = SceneEntitySetMgr.mScene.specialEffects
        // The running filter animation and the current filterDrawable are cleared, so a scene
        // without a filter draws none.
        mFilterAnimator?.cancel()
        mFilterAnimator = null
        setEmptyFilter()
        // Only a scene whose effect is marked as having a filter gets a static filter image; no
        // animator is started here, unlike notifyFilter.
        if (specialEffects != null && specialEffects.isHasFilter) {
            addFilterImage(specialEffects.url)
        }
    }


    /**
     * 画背景
     */
    override fun dispatchDraw(canvas: Canvas) {
        // 画背景
        backgroundDrawable?.render(canvas) ?: canvas.drawColor(Color.WHITE)
        // 画sprite
        super.dispatchDraw(canvas)
        //画滤镜
        filterDrawable?.render(mFilterAnimationTime.toLong(), canvas)
        //渲染画字幕
        SceneEntitySetMgr.getSubtitleData()?.let {
            // The subtitle matrix is applied between save and restore, so it transforms only the
            // subtitle and no later drawing.
            canvas.save()
            canvas.concat(it.matrix)
            subtitleDrawable?.render(canvas)
            canvas.restore()
        }
    }

    private var subtitleDrawable: SubtitleDrawable? = null

    /*
    * 通知开启字幕
    * */
    fun updateSubtitle() {
        val subtitle = SceneEntitySetMgr.mTemplateModel.subtitle
        if (subtitle != null && subtitle.hasSubtitle()) {
            // Created once per template width and reused across scenes; it is dropped only when
            // the template has no subtitle.
            if (subtitleDrawable == null) {
                subtitleDrawable = SubtitleDrawable(context, SceneEntitySetMgr.mTemplateModel.resolution.width.toInt())
            }

            subtitleDrawable?.let {
                it.mShowEditTips = true
                // Each content item is tested against the scene's (first, second) range, and the
                // first one that passes is shown.
                val sceneTimeRange = SceneEntitySetMgr.getSceneTimeRange()
                var itemSub: SubtitleItemData? = null
                for (item in subtitle.contents) {
                    // An item passes if it starts at or after the scene start or ends at or after
                    // it; e.g. with range (5000, 9000), an item 2000..6000 passes through the
                    // third branch, while 2000..4000 fails all three.
                    val isCanUse = when {
                        item.startTime >= sceneTimeRange.first -> true
                        item.startTime < sceneTimeRange.first && item.endTime >= sceneTimeRange.second -> true
                        item.endTime >= sceneTimeRange.first -> true
                        else -> false
                    }
                    if (isCanUse) {
                        itemSub = item
                        break
                    }
                }

                //没有可用的字幕时不绘制文字
                itemSub?.let { data ->
                    it.setSubtitleData(data)
                    it.updateStyle(SubtitleStyleMgr.getInstance().currStyle)
                }
                // When no item passes, the drawable stays set but draws no text.
                it.setIsDrawText(itemSub != null)
            }
        } else {
            subtitleDrawable = null
        }
    }


    /*
    * 场景滤镜
    * */
    private fun addFilterImage(url: String?) {
        mFilterAnimationTime = 0
        // Replaces any earlier filterDrawable; a redraw happens only after frame 0 has loaded.
        filterDrawable = FilterDrawable(url).apply {
            tryLoadMaterialResource()
            preLoad(0, true, false).subscribe({
                showFilterImage()
            }, { ex -> ex.printStackTrace() })

        }
    }

    fun showFilterImage() {
        invalidate()
    }

    fun setSpriteVisible(sprite: Sprite, visible: Boolean) {
        mCreativeElementView.setSpriteVisible(sprite, visible)
        mCreativeElementView.invalidate()
    }

    /**
     * Dropping the drawable and invalidating removes the overlay on the next draw.
     */
    private fun setEmptyFilter() {
        filterDrawable = null
        invalidate()
    }


    fun destroy() = mCreativeElementView.destroy()

    fun deleteMaterialAtIndex(sprite: Sprite) = mCreativeElementView.removeRenderAtIndex(sprite)

    /**
     * 设置滤镜信息，更新滤镜
     */
    fun notifyFilter() {
        val effect = SceneEntitySetMgr.mScene.specialEffects
        // Any running filter animation is stopped and the old overlay cleared before the new one
        // is built, so two animators never write mFilterAnimationTime.
        mFilterAnimator?.cancel()
        mFilterAnimator = null
        setEmptyFilter()
        // notify filter
        var isCancel = false
        System.out.println("decode notifyFilter")
        // Unlike updateFilter, any non-null effect is loaded here, whatever its filter flag.
        if (effect != null) {
            addFilterImage(effect.url)
            // Duration comes from the locally cached copy of the effect URL and is in seconds.
            val aniDuration = VideoDemuxer.getVideoDurationSec(CacheMgr.getFileLocalFilePath(effect.url))
            // Seconds become milliseconds: a 2.5 s video gives an animator from 0 to 2500 running
            // 2500 ms.
            mFilterAnimator = ValueAnimator.ofInt(0, (aniDuration * 1000).toInt())
            mFilterAnimator?.apply {
                addUpdateListener { animation ->
                    mFilterAnimationTime = animation.animatedValue as Int
                    // Each frame time is preloaded first, and the layout redraws when that frame
                    // is ready.
                    filterDrawable?.preLoad(mFilterAnimationTime)?.subscribe(Action {
                        invalidate()
                    })
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    override fun onAnimationEnd(animation: Animator) {
                        isCancel = true
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        isCancel = true
                    }

                    override fun onAnimationStart(animation: Animator) {
                        isCancel = false
                    }


                })
                setDuration((aniDuration * 1000).toLong())
                start()
            }
        }
    }

    fun setBackground() {
        notifyBackground()
    }


    //region 元素相关
    /*
   *  元素相关代码
   * */

    // 移除所有元素
    fun removeAllSprite() {
        mCreativeElementView.removeAllRender()
    }

    /**
     * Redraws only the sprite layer, not the background, filter or subtitle.
     */
    fun invalidateElementView() = mCreativeElementView.invalidate()

    fun playElementAnim(renderType: RenderType) {
        SceneEntitySetMgr.getCurrentSprite()?.let {
            mCreativeElementView.updateRenderer(it)
            mCreativeElementView.playAnimation(it, renderType)
        }
    }

    fun isChildPlayingAnim(): Boolean {
        // Reports the element view's playing state only while a sprite is selected; with none
        // selected it returns false.
        return if (SceneEntitySetMgr.getCurrentSprite() != null) {
            mCreativeElementView.isPlayingAnim()
        } else false
    }

    fun getSubtitleRect(): RectF? {
        return subtitleDrawable?.getTextBounds()
    }

    fun cancelAllAnim() {
        mCreativeElementView.cancelAnim()
        mFilterAnimator?.cancel()
    }

    fun replaceElement(old: Sprite, newSprite: Sprite, autoPlay: Boolean, callback: (() -> Unit)?) {
        // The index is read before removal so the new sprite takes the old one's layer position.
        val index = mCreativeElementView.getIndexFromSprite(old)
        mCreativeElementView.removeRenderAtIndex(old)
        mCreativeElementView.addElement(newSprite, Matrix(), index, callback)
        // Lottie and GIF replacements are played at once only if autoPlay is set; every other
        // animation is cancelled first so just this one runs.
        if ((newSprite is LottieSprite || (newSprite is GifSprite)) && autoPlay) {
            mCreativeElementView.cancelAnim()
            mCreativeElementView.playAnimation(newSprite, RenderType.Self)
        }
    }

    fun addElement(isFromUser: Boolean, sprite: Sprite, index: Int = -1) {
        // A negative index appends through setData; any other index inserts at that layer.
        if (index < 0) setData(sprite) else mCreativeElementView.addElement(sprite, Matrix(), index, null)
        // Only Lottie and GIF sprites added by the user start playing immediately.
        if ((sprite is LottieSprite || (sprite is GifSprite)) && isFromUser) {
            mCreativeElementView.playAnimation(sprite, RenderType.Self)
        }
    }

    /**
     * 添加元素
     */
    private fun insertItem(sprite: Sprite, index: Int = -1) {
        // The index argument is ignored; the sprite is always appended.
        setData(sprite)
    }

    /**
     * 添加元素,设置数据
     */
    fun setData(sprite: Sprite) {
        mCreativeElementView.addElement(sprite)
    }

    fun flip() {
        val sprite = SceneEntitySetMgr.getCurrentSprite()
        val indexOf = sprite?.let {
            SceneEntitySetMgr.mScene.sprites.indexOf(it)
        }
        // The flip is toggled only when the selected sprite belongs to the current scene.
        if (sprite != null && (indexOf != -1)) {
            // 转换翻转状态
            sprite.outward.isFlipped = !sprite.outward.isFlipped
            mCreativeElementView.invalidate()
        }
    }

    /**
     * 更新元素的层级
     */
    fun setLayer(sprite: Sprite, layer: Int): Int {
        var oldLayer = -1
        //新老层级
        val mScene = SceneEntitySetMgr.mScene
        // Nothing changes, and -1 is returned, unless the sprite is in the scene and the target
        // index is inside the list.
        if (mScene.sprites.contains(sprite) && layer > -1 && layer < mScene.sprites.size) {
            oldLayer = mScene.sprites.indexOf(sprite)
            //更新场景实体的层级关系
            mScene.sprites.remove(sprite)
            // After removing the sprite the target is re-read against the shorter list: [A,B,C]
            // with setLayer(A,2) becomes [B,C,A] and returns 0.
            mScene.sprites.add(layer, sprite)
            //创建新层级的renderElemnt
            mCreativeElementView.removeRenderAtIndex(sprite)
            // The render is rebuilt at the new index so drawing order matches the scene list.
            mCreativeElementView.addElement(sprite, Matrix(), layer, null)
        }
        return oldLayer
    }

    /**
     * 切换元素层级
     */
    fun swapElementLayer(from: Int, to: Int) {
        // Swaps renders only; the scene's sprite list is not reordered here, unlike setLayer.
        mCreativeElementView.swapSpriteRender(from, to)
    }

    /**
     * 重新加载元素对象
     */
    fun updateElement(sprite: Sprite) {
        JalvetecLogger.d("updateElement ${sprite.fileType}")
        mCreativeElementView.apply {
            // The element view is told the source URL has changed before the renderer is rebuilt,
            // and it redraws once the rebuild calls back.
            notifySourceChange(sprite.url)
            updateRenderer(sprite) {
                invalidate()
            }
        }
    }

    fun notifyElement(sprite: Sprite) {
        mCreativeElementView.updateSprite(sprite)
    }
    //endregion

    fun tryLoadMaterial(url: String) {
        // Starts on the main thread for the element view, moves background and filter resource
        // loading to IO, then returns to main to invalidate.
        GlobalScope.launch(Dispatchers.Main) {
            mCreativeElementView.tryLoadMaterialRes(url)
            withContext(Dispatchers.IO) {
                backgroundDrawable?.let {
                    // Only a drawable whose resource URL matches the given URL reloads; others are
                    // left as they are.
                    if (it.getMaterialResourceUrl() == url) {
                        it.tryLoadMaterialResource()
                    }
                }
                filterDrawable?.let {
                    if (it.getMaterialResourceUrl() == url) {
                        it.tryLoadMaterialResource()
                    }
                }
            }
            invalidate()
        }
    }

    fun notifyStartDownloadMaterial(url: String) {
        mCreativeElementView.notifyStartDownMaterialRes(url)
    }
}
