/*
 * Builds scene preview thumbnails for an illustration editor and saves a finished video record to
 * the local database, publishing each result through LiveData. Every preview is drawn into one
 * shared off-screen bitmap and canvas, copied out, and stored in LhBitmapManager under a key
 * hashed from the scene's content, so an unchanged scene is served from the cache. There are two
 * drawing paths: animation templates, where a GlobalRenderer is sampled at a time offset for each
 * scene, and static scenes, which draw a background layer under a content layer. The work runs
 * inside Single.create with schedule(). The isCreating flag keeps the two preview requests from
 * overlapping and is reset on both success and error.
 */
package com.jalvetec.video.illustrate.vm

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.RectF
import androidx.lifecycle.MutableLiveData
import com.jalvetec.business.data.VideoEditEntity
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.creative.renderer.GlobalRenderer
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.illustrate.layer.BackgroundLayer
import com.jalvetec.laihuabase.illustrate.layer.BaseLayer
import com.jalvetec.laihuabase.illustrate.layer.ContentLayer
import com.jalvetec.laihuabase.illustrate.layer.JalvetecAniLayer
import com.jalvetec.laihuabase.model.illustrate.IllustrateScene
import com.jalvetec.laihuabase.model.illustrate.LocalJudgeBean
import com.jalvetec.laihuabase.utils.isValidate
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.VideoDemuxer
import io.reactivex.Single
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.TimeUnit

class IllustrateOperateViewModel: BaseViewModel(){

    val mSelectedTemplateIdObserver = MutableLiveData<Pair<String, Boolean>>()

    //开始制作
    val mIllustrateTemplateConfirmObserver = MutableLiveData<Boolean>()

    //模板加载完毕
    val mIllustrateTemplateLoadFinishObserver = MutableLiveData<Boolean>()

    //模板选中的关闭按钮是否可见
    val mIllustrateTemplateSelectedCloseVisibleObserver = MutableLiveData<Boolean>(false)

    //当前插图生成的视频实体
    val mIllustrateRecordVideoEntityObserver = MutableLiveData<VideoEditEntity>()

    //场景列表
    val mIllustrateSceneListObserver = MutableLiveData<List<IllustrateScene>>()

    //当前场景的预览封面
    //result.first是否需要更新对应的场景缓存(true,更新   false,不更新
    val mIllustrateSceneCoverObserver = MutableLiveData<Pair<Boolean, Bitmap?>>()

    /**
     * Starts at 3; nothing here changes it.
     */
    val mIllustrateSceneCurrentSize = MutableLiveData<Int>(3)

    //动画模板第一个场景的封面
    val mIllustrateAnimFirstFrame = MutableLiveData<Bitmap?>()

    /**
     * @description : 保存数据库
     */
    fun requestSaveDbVideo(path: String, firstBitmap: Bitmap?, originPath: String? = null) {
        // Inserts or replaces a VideoEditEntity with a random UUID id. Its title is the prefix
        // plus the formatted current time, and its duration is read from the file at path. On
        // success the entity is posted to mIllustrateRecordVideoEntityObserver; on failure the
        // error message goes to setDismissLoadingState.
        mCompositeDisposable.add(
            Single.create<VideoEditEntity> {
                val session = DaoManager.getInstance().session
                val videoEditEntityDao = session.videoEditEntityDao
                val timeInMillis = System.currentTimeMillis()

                // The timestamp field and the title each call currentTimeMillis separately, so the
                // two can differ by a few milliseconds.
                val videoEditEntity = VideoEditEntity(
                    UUID.randomUUID().toString(),
                    System.currentTimeMillis(),
                    path,
                    "",
                    "示例视频" + DateTools.formatTimeDefault(timeInMillis),
                    VideoDemuxer.getVideoDurationMs(path),
                    AccountUtils.getUserId(),
                    "videoType = 1",
                )

                firstBitmap?.let { bitmap ->
                    val newPath = StorageConstants.getWorkDraftCoverPath(videoEditEntity.id, false)
                    // The cover is written only when the bitmap is non-null and valid; otherwise
                    // thumb_path keeps whatever the constructor set.
                    if (ImageUtils.isValidateBitmap(bitmap)) {
                        FileTools.saveToFile(bitmap, newPath)
                        videoEditEntity.thumb_path = newPath
                    }
                }

                videoEditEntityDao.insertOrReplace(videoEditEntity)
                // The original file is deleted only after the insert, so an exception from the DAO
                // ends the Single in error and the original is kept.
                originPath?.let { FileTools.delete(it) }
                it.onSuccess(videoEditEntity)
            }.schedule().subscribe({
                setDismissLoadingState()
                mIllustrateRecordVideoEntityObserver.value = it
            }, {
                setDismissLoadingState(it.message)
            })
        )
    }
    /**
     * @description : 生成所有场景的预览图缓存
     * @param isFirstRequest true代表首次加载，默认选中第一个场景，false代表选中当前场景
     */
    fun requestCreateAllSceneBitmap(
        context: Context,
        width: Int = 180,
        height: Int = 100,
        openLens: Boolean = false,
        isFirstRequest: Boolean = false
    ) {
        // A request made while another preview job runs is dropped, not queued, and no loading
        // state is shown for it.
        if (isCreating) return
        setLoadingState()
        isCreating = true
        mCompositeDisposable.add(
            Single.create<ArrayList<Bitmap?>> {
                val list = ArrayList<Bitmap?>()
                val scenes = IllustrateModelMgr.getScenes()
                var render: GlobalRenderer? = null
                var bgLayout: BackgroundLayer? = null
                // Only a uniform scale is applied, anchored at the top left. For a 1920x1080
                // template and a 180x100 target, the ratios are 0.09375 and about 0.0926; the
                // smaller wins, so the frame is about 177.8x100 and fits entirely.
                var matrixCenter = Matrix()
                if (IllustrateMgr.isUseFromJalvetecTemplate()) {
                    render = GlobalRenderer(IllustrateMgr.getTemplateModel()!!)
                    render.duration
                    render.isFromIllustrate = true
                    bgLayout = BackgroundLayer(context).apply {
                        prepare()
                        setViewBox(width, height)
                    }
                    matrixCenter.apply {
                        val templateWidth = IllustrateMgr.getTemplateModel()!!.resolution.width
                        val templateHeight = IllustrateMgr.getTemplateModel()!!.resolution.height
                        val dst = RectF(0F, 0F, templateWidth.toFloat(), templateHeight.toFloat())
                        val minWidth = width / dst.width()
                        val minHeight = height / dst.height()
                        val min = minWidth.coerceAtMost(minHeight)
                        postScale(min, min)
                    }
                }
                // Running timeline position, in ms, where the next uncached animation scene is
                // sampled. Scene durations of 2.5 s and 3 s give 0, then 3000, then 6500.
                var dstTime = 0
                for ((index, scene) in scenes.withIndex()) {
                    //获取缓存
                    val key = getBitmapKey(scene, openLens)
                    // A valid cached bitmap is reused as is; otherwise a new preview is rendered
                    // and cached under the same key.
                    val bitmap = LhBitmapManager.getBitmap(key)
                    //生成缓存
                    if (bitmap.isValidate()) list.add(bitmap)
                    else {
                        val dstBitmap = if (IllustrateMgr.isUseFromJalvetecTemplate()) {
                            //动画模板，返回动画首帧封面，略有不同
                            val bitmap = creativeAnimDraftSceneBitmap(
                                index, dstTime, key, width, height, matrixCenter, render!!, bgLayout!!
                            )
                            //下一个场景的绘制时间，添加当前场景时间+500ms
                            dstTime += (IllustrateMgr.getTemplateModel()!!.scenes[index]!!.duration * 1000).toInt() + 500
                            bitmap
                        } else {
                            creativeSceneBitmap(context, key, scene, index, width, height, openLens)
                        }
                        list.add(dstBitmap)
                    }
                    // Clears the shared buffer after each scene, so the next scene does not draw
                    // over the previous one.
                    resetBufferBitmap()
                }
                // Both are null on the static path, so these calls only release the objects
                // created for animation templates.
                render?.release()
                bgLayout?.release()
                it.onSuccess(list)
            }.schedule().subscribe({ list ->
                if (IllustrateMgr.isUseFromJalvetecTemplate()) {
                    // Only animation templates publish a first frame; an empty scene list
                    // publishes nothing.
                    if (list.isNotEmpty()) {
                        mIllustrateAnimFirstFrame.value = list.first()
                    }
                }
                val scene = IllustrateModelMgr.getScenes()
                val dstList = mutableListOf<IllustrateScene>()
                // The scene list is re-read here. Any scene with no matching bitmap, such as one
                // added after rendering began, gets a null bitmap.
                for ((index, configScene) in scene.withIndex()) {
                    val dstConfigScene = configScene.deepCopy()
                    dstConfigScene.localJudgeBean.bitmap = if (index < list.size) {
                        list[index]
                    } else {
                        null
                    }
                    // On a first request scene 0 is selected; otherwise the selection follows
                    // IllustrateMgr's current index.
                    dstConfigScene.localJudgeBean.isSelected = if (isFirstRequest) index == 0 else {
                        IllustrateMgr.getCurrIndex() == index
                    }

                    dstList.add(dstConfigScene)
                }
                mIllustrateSceneListObserver.value = dstList
                isCreating = false
                setDismissLoadingState()
            }, {
                setDismissLoadingState(it.message)
                isCreating = false
            })
        )
    }

    /**
     * @description : 重置缓存图
     */
    private fun resetBufferBitmap() {
        // CLEAR mode resets every pixel to fully transparent, rather than blending transparent
        // over the old content.
        if (mBufferCanvas != null && mBufferBitmap.isValidate()) {
            mBufferCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        }
    }

    /**
     * @description : 获取缓存key
     */
    private val mSbBitmapKey = StringBuilder()
    /**
     * The key joins the scene index and template ids (animation) or the openLens flag (static),
     * all element urls, all visual asset urls, both counts and the model's template id, then
     * returns the String hashCode as decimal text. A null scene yields "". The builder is a shared
     * field cleared on every call, so calls must not overlap.
     */
    private fun getBitmapKey(scene: IllustrateScene?, openLens: Boolean): String {
        mSbBitmapKey.clear()
        scene?.let {
            if (IllustrateMgr.isUseFromJalvetecTemplate()) {
                mSbBitmapKey.append(it.index.toString())
                mSbBitmapKey.append(IllustrateMgr.getTemplateModel()?.id)
                mSbBitmapKey.append(IllustrateMgr.getTemplateModel()?.templateId)
            } else {
                mSbBitmapKey.append(openLens.toString())
            }
            for (element in it.elements) {
                mSbBitmapKey.append(element.url)
            }
            for (visual in it.visuals) {
                mSbBitmapKey.append(visual.assetUrl)
            }
            mSbBitmapKey.append(it.elements.size.toString())
            mSbBitmapKey.append(it.visuals.size.toString())
            mSbBitmapKey.append(IllustrateModelMgr.getTemplateId())
            return mSbBitmapKey.toString().hashCode().toString()
        }
        return ""
    }

    /**
     * @description : 创建动画模板草稿封面
     */
    fun requestCreateAnimDraftSceneCover(context: Context, width: Int, height: Int) {
        // Renders each scene's cover through a JalvetecAniLayer into the shared buffer and copies
        // it into a list; the subscribers here ignore both the result and any error.
        mCompositeDisposable.add(
            Single.create<ArrayList<Bitmap?>> {
                val list = ArrayList<Bitmap?>()
                val bgLayout = JalvetecAniLayer(context).apply {
                    prepare()
                    setViewBox(width, height)
                }
                for ((index, _) in IllustrateModelMgr.getScenes().withIndex()) {
                    checkBufferValidate(width, height)
                    mBufferCanvas?.let { canvas ->
                        canvas.save()
                        bgLayout.setAnimSceneIndex(index)
                        bgLayout.renderSceneCover(canvas)
                        canvas.restore()
                    }
                    val bitmap = ImageUtils.copyBitmap(mBufferBitmap)
                    list.add(bitmap ?: null)
                }
                it.onSuccess(list)
            }.schedule().subscribe({

            }, {

            })
        )
    }

    /**
     * @description : 创建场景预览图，动画模板专属
     */
    private fun creativeAnimDraftSceneBitmap(
        index: Int, dstTime: Int, key: String,
        width: Int, height: Int, matrix: Matrix,
        render: GlobalRenderer, bgLayout: BackgroundLayer
    ): Bitmap? {
        // Draws the scene's background, then waits at most 10 seconds for the renderer to preload
        // time dstTime. Only then is the template frame drawn with the fitting matrix on top.
        checkBufferValidate(width, height)
        mBufferCanvas?.let { canvas ->
            bgLayout.setAnimIndex(index)
            bgLayout.render(canvas)
            render.preLoad(dstTime, false, true).blockingGet(10, TimeUnit.SECONDS)
            canvas.save()
            render.render(dstTime, canvas, matrix)
            canvas.restore()
        }
        val bitmap = ImageUtils.copyBitmap(mBufferBitmap)
        if (bitmap != null) {
            // Only a successful copy is cached; a failed copy returns null and leaves the cache
            // untouched.
            LhBitmapManager.putBitmapKey(key, bitmap)
            return bitmap
        }
        return null
    }

    /**
     * @description : 创建场景预览图
     */
    private val mRenderList = mutableListOf<BaseLayer>()
    private fun creativeSceneBitmap(
        context: Context, key: String,
        scene: IllustrateScene, index: Int,
        width: Int, height: Int,
        openLens: Boolean
    ): Bitmap? {
        // The layer list is a reused field, and its order is the draw order: background first,
        // then content.
        mRenderList.clear()
        //背景，最底层渲染
        mRenderList.add(BackgroundLayer(context))
        //内容图层
        mRenderList.add(ContentLayer(context))

        // A fresh LocalJudgeBean with an identity Matrix gives the preview an untransformed copy,
        // while the caller's scene keeps its own bean.
        val dstScene = scene.copy(localJudgeBean = LocalJudgeBean(matrix = Matrix()))

        JalvetecLogger.d("预览View，缓存无效，更新 ${width}x${height} ")
        // Each layer is prepared, sized, given the scene and set to static mode. Its content is
        // loaded synchronously, so drawing never starts before loading ends.
        for (itemRender in mRenderList) {
            itemRender.apply {
                prepare()
                setViewBox(width, height)
                setScene(dstScene)
                setStaticModel(true)
                //同步加载图层内容
                tryLoadContent().blockingGet()
            }
        }
        //开始绘画，创建缓存
        startDraw(dstScene, index, width, height, openLens)
        //复制缓存
        val bitmap = ImageUtils.copyBitmap(mBufferBitmap)
        // Layers are released after the copy; the buffer itself is kept for reuse.
        mRenderList.forEach { it.release() }
        if (bitmap != null) {
            LhBitmapManager.putBitmapKey(key, bitmap)
            return bitmap
        }
        return null
    }

    /**
     * Draws the layers repeatedly without clearing, with 100 ms sleeps, so layers that play media
     * can settle on a frame. The last video or gif element sets the count: [video, gif] gives 2
     * and [gif, video] gives 10. The range 0..repeatCount is inclusive, so a scene with no media
     * draws 2 times and a video draws 11 times, about 1.1 s of sleeping.
     */
    private fun startDraw(
        scene: IllustrateScene,
        index: Int,
        width: Int,
        height: Int,
        openLens: Boolean
    ) {
        //包含视频或gif时多绘制几次
        var repeatCount = 1
        for (element in scene.elements) {
            if (element.type == "video") {
                repeatCount = 10
            } else if (element.type == "gif") {
                repeatCount = 2
            }
        }
        for (i in 0..repeatCount) {
            drawToBuffer(mRenderList, index, width, height, openLens)
            Thread.sleep(100)
        }
    }

    private var mBufferBitmap: Bitmap? = null
    private var mBufferCanvas: Canvas? = null
    /**
     * The buffer is created only when missing or invalid, so width and height take effect only
     * then; later calls with another size reuse the existing bitmap.
     */
    private fun checkBufferValidate(width: Int, height: Int) {
        if (!mBufferBitmap.isValidate()) {
            mBufferBitmap = ImageUtils.getTranBitmap(width, height)
            mBufferCanvas = Canvas(mBufferBitmap!!)
        }
    }

    private fun drawToBuffer(
        list: List<BaseLayer>,
        index: Int,
        width: Int,
        height: Int,
        openLens: Boolean
    ) {
        checkBufferValidate(width, height)
        mBufferCanvas?.let { canvas ->
            canvas.save()
            for (itemRender in list) {
                // With openLens on, the background layer is replaced by solid black and the other
                // layers draw normally.
                if (openLens && itemRender is BackgroundLayer) {
                    canvas.drawColor(Color.BLACK)
                } else {
                    itemRender.render(canvas)
                }
            }
            canvas.restore()
        }
    }

    /**
     * This flag is shared with requestCreateAllSceneBitmap, so either request blocks the other
     * while it runs.
     */
    private var isCreating = false
    /**
     * @description : 后台创建场景预览图，用于更新某个索引
     * @param updateScene 是否要更新原始场景的缓存
     */
    fun requestCreateSceneBitmap(
        context: Context,
        scene: IllustrateScene,
        index: Int,
        width: Int = 180,
        height: Int = 100,
        updateScene: Boolean = true,
        openLens: Boolean = false
    ) {
        // Unlike the all-scenes request, this one sets no loading state before starting, though
        // both completion handlers still dismiss it.
        if (isCreating) return
        isCreating = true
        mCompositeDisposable.add(
            Single.create<Pair<Boolean, Bitmap?>> {
                //获取缓存key
                val key = getBitmapKey(scene, openLens)
                //获取缓存Bitmap
                var bitmap: Bitmap? = LhBitmapManager.getBitmap(key)
                // On a cache miss the scene is rendered and cached; a failed render passes a null
                // bitmap through.
                if (!bitmap.isValidate()) {
                    bitmap = creativeSceneBitmap(context, key, scene, index, width, height, openLens)
                }
                // Clears the buffer so the next render starts from transparent pixels.
                resetBufferBitmap()
                //前者代表是否要在界面上更新某个场景缓存。true为更新缓存
                it.onSuccess(Pair(updateScene, bitmap))
            }.schedule().subscribe({
                setDismissLoadingState()
                mIllustrateSceneCoverObserver.value = it
                isCreating = false
            }, {
                setDismissLoadingState(it.message)
                isCreating = false
            })
        )
    }

    /**
     * The shared buffer is recycled here, so no render may run after the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        mBufferBitmap?.recycle()
        mBufferBitmap = null
        mBufferCanvas = null
        mRenderList.clear()
    }
}
