/*
 * Fetches every asset a template needs into local caches and draws a cover image for one scene.
 * downloadFiles first normalizes a template made on the UWP platform with conversionUWPTemplate.
 * It then counts the assets not yet on disk with calcMaterialCount, walks the model over the same
 * places, fetches each asset and reports progress after each one. Every fetch ends in downfile,
 * which skips files already cached and raises mCurrDownloadCount after each network request. That
 * counter is the object's only state, is shared by all callers and is reset at the start of each
 * downloadFiles run.
 */
package com.jalvetec.laihuabase.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.SceneRenderer
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.LottieSprite
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.SvgSprite
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.xlog.JalvetecLogger

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

object TemplateTools {

    /**
     * Number of network requests downfile has made since downloadFiles last reset it; it is passed
     * to the progress callback as the current value, and a cache hit leaves it unchanged.
     */
    var mCurrDownloadCount = 0

    /**
     * Renders the scene at 80% of its duration onto a bitmap sized by the resolution, or returns
     * null when no bitmap can be made; for example, a duration of 5 gives a time of 4000.
     */
    fun createSceneDraftCover(
        model: Resolution,
        scene: Scene
    ): Bitmap? {
        val pageBit = ImageUtils.createTransparentBitmap(model.width.toInt(), model.height.toInt())
        if(!ImageUtils.isValidateBitmap(pageBit)) {
            return null
        }
        // The bitmap is created transparent, so it is filled white to keep areas the scene does
        // not cover from coming out transparent in the cover.
        pageBit!!.eraseColor(Color.WHITE)
        val canvas = Canvas(pageBit!!)
        val renderer = SceneRenderer(scene)
        try {
            // Preloading waits at most 5 seconds; a timeout or load error is only printed, and
            // rendering goes ahead after it.
            val time = (scene.duration * 1000 * 0.80f).toInt()
            renderer.preLoad(time, true).blockingGet(5 * 1000, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val time = (scene.duration * 1000 * 0.80f).toInt()
        renderer.render(time, canvas)
        return pageBit
    }

    /**
     * UWP的模板需要进行兼容处理
     */
    fun conversionUWPTemplate(model: TemplateModel) {
        // Only a template whose production platform equals UWP, ignoring case, is changed; the
        // last step sets the platform to android, so a second call returns here.
        if(!model.productionPlatform.equals(ValueOf.Platform.UWP, true)) {
            return
        }
        JalvetecLogger.t("TemplateTools")
        JalvetecLogger.d("是UWP的模板，转换")
        //模版调整
        //场景调整 1.场景转场不统一的置为空
        model.sound?.forEach {
            // Every template-level sound becomes background; scene sounds appended below are typed
            // common afterwards, so they keep that type.
            it.type = ValueOf.SoundType.background
        }
        model.scenes.forEach { scene ->
            //4.1 竖版模板的场景x位置偏移修正
            if (model.version.toFloat() == 4.1f && model.optimized == "Vertical") {
                scene.sprites.forEach { sprite ->
                    sprite.outward.x = sprite.outward.x - 656.25F
                }
            }
            val sceneSound = scene.sound
            // Only the first sound of a scene is retyped common and added to the template's list;
            // it also stays in the scene's list, and nothing is added when model.sound is null.
            if(sceneSound != null && sceneSound.isNotEmpty()) {
                val sound = sceneSound[0]
                sound.type = ValueOf.SoundType.common
                model.sound?.add(sound)
            }
            //转场
            val enterEffect = scene.enterEffect
            // A scene transition whose type is not in the known transition list is reset to none,
            // so only types in that list remain.
            if(enterEffect != null && !ValueOf.TransformType.transformAniTypeList.contains(enterEffect.type)) {
                enterEffect.type = ValueOf.TransformType.none
            }

            //转场
            val exitEffect = scene.exitEffect
            if(exitEffect != null && !ValueOf.TransformType.transformAniTypeList.contains(exitEffect.type)) {
                exitEffect.type = ValueOf.TransformType.none
            }
            val sprites = scene.sprites
            sprites?.forEach { sprite ->
                //元素入场动画
                val enter = sprite.enterEffect
                // Sprite enter and exit animations are checked the same way against the element
                // animation list.
                if(enter != null && !ValueOf.ElementsAniType.elementsAniList.contains(enter.type)) {
                    enter.type = ValueOf.ElementsAniType.none
                }
                //元素出场动画
                val exit = sprite.exitEffect
                if(exit != null && !ValueOf.ElementsAniType.elementsAniList.contains(exit.type)) {
                    exit.type = ValueOf.ElementsAniType.none
                }
            }
        }
        model.productionPlatform = ValueOf.Platform.android
    }

    @Throws(IOException::class)
    fun downloadFiles(model: TemplateModel, progressCallback: (curr: Int, count: Int) -> Unit) {
        // Reset before counting, so the progress value starts from zero for this run.
        mCurrDownloadCount = 0
        // The total is taken after the UWP conversion, which retypes sounds and appends scene
        // sounds to model.sound. Only sounds typed background or common are counted here.
        // A scene sound appended to model.sound is fetched and counted once; the second visit
        // finds the cached file.
        //1.UWP 兼容处理
        conversionUWPTemplate(model)
        val totalCount = calcMaterialCount(model)
        //2.下载素材文件
        model.sound?.forEach {
            // Sound types other than background and common are neither fetched here nor counted.
            when(it.type) {
                ValueOf.SoundType.background -> {
                    downloadAudioFile(it.url)
                    // The callback gets the request count, not an asset count; after a cached
                    // asset the same value is reported again.
                    progressCallback(mCurrDownloadCount, totalCount) }
                ValueOf.SoundType.common -> {
                    downloadRecordFile(it.url)
                    progressCallback(mCurrDownloadCount, totalCount)
                }
            }
        }
        model.scenes.forEach {
            it.sound?.forEach { its ->
                when(its.type) {
                    ValueOf.SoundType.background -> {
                        downloadAudioFile(its.url)
                        progressCallback(mCurrDownloadCount, totalCount)
                    }
                    ValueOf.SoundType.common -> {
                        downloadRecordFile(its.url)
                        progressCallback(mCurrDownloadCount, totalCount) }
                }
            }
            it.background?.let { b ->
                b.url?.let { u ->
                    downloadFile(u)
                    progressCallback(mCurrDownloadCount, totalCount)
                }
            }
            it.specialEffects?.let {its ->
                if(its.isHasFilter) {
                    // A filter with no url throws NullPointerException, which ends the whole
                    // download.
                    downloadFile(if(its.url == null) throw NullPointerException() else its.url!!)
                    progressCallback(mCurrDownloadCount, totalCount)
                }
            }
            val sceneEnterHandUrl = it.enterEffect.hand?.url
            // Null or empty hand urls are skipped, here and in calcMaterialCount alike.
            if (!sceneEnterHandUrl.isNullOrEmpty()) {
                downloadFile(sceneEnterHandUrl)
                progressCallback(mCurrDownloadCount, totalCount)
            }
            val sceneExitHandUrl = it.exitEffect?.hand?.url
            if (!sceneExitHandUrl.isNullOrEmpty()) {
                downloadFile(sceneExitHandUrl)
                progressCallback(mCurrDownloadCount, totalCount)
            }
            it.sprites.forEach { sprite ->
                val spriteEnterHandUrl = sprite.enterEffect?.hand?.url
                if (!spriteEnterHandUrl.isNullOrEmpty()) {
                    downloadFile(spriteEnterHandUrl)
                    progressCallback(mCurrDownloadCount, totalCount)
                }
                val spriteExitHandUrl = sprite.exitEffect?.hand?.url
                if (!spriteExitHandUrl.isNullOrEmpty()) {
                    downloadFile(spriteExitHandUrl)
                    progressCallback(mCurrDownloadCount, totalCount)
                }
                // Each of these five sprite kinds carries a single file at url.
                if(sprite is ImageSprite || sprite is SvgSprite || sprite is LottieSprite || sprite is VideoSprite || sprite is GifSprite) {
                    downloadFile(sprite.url)
                    progressCallback(mCurrDownloadCount, totalCount)
                }
                // A photo frame needs its frame file and, when set, its fill content file, so it
                // can trigger two callbacks.
                if(sprite is PhotoFrameSprite) {
                    downloadFile(sprite.url)
                    progressCallback(mCurrDownloadCount, totalCount)
                    sprite.fillContent?.let { f ->
                        downloadFile(f.url)
                        progressCallback(mCurrDownloadCount, totalCount)
                    }
                }
                if(sprite is TextSprite) {
                    val fontUrl = sprite.font.fontFamilyUrl
                    if (!fontUrl.isNullOrBlank()) {
                        //生成缓存路径
                        val path = getFontCachePath(sprite.font.fontFamilyUrl)
                        // Fonts go to the path from getFontCachePath instead of the general file
                        // cache; downfile is called directly, so no completion or failure line is
                        // logged for them.
                        downfile(fontUrl, path)
                        progressCallback(mCurrDownloadCount, totalCount)
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun downloadFile(url: String) {
        // Fetches into the general cache path for the url; the result is only logged, so a failed
        // download does not stop the walk.
        val path = CacheMgr.getFileLocalFilePath(url)
        val rt = downfile(url, path)
        if (rt) {
            JalvetecLogger.d(url + "文件下载完成")
        } else {
            JalvetecLogger.d(url + "文件下载失败")
        }
    }

    /**
     * 文件是否存在
     */
    private fun existsImageFilePath(url: String): Boolean {
        JalvetecLogger.d("tools check count = $mCurrDownloadCount url = $url")
        // Checks the same general cache path that downloadFile writes to.
        val path = CacheMgr.getFileLocalFilePath(url)
        return fileExists(path)
    }

    /**
     * 文件是否存在
     */
    private fun existsAudioFilePath(url: String): Boolean {
        JalvetecLogger.d("tools check count = $mCurrDownloadCount url = $url")
        // Checks the audio cache path used by downloadAudioFile and downloadRecordFile.
        val path = CacheMgr.getAudioFilePath(url)
        return fileExists(path)
    }

    @Throws(IOException::class)
    private fun downloadAudioFile(url: String) {
        val path = CacheMgr.getAudioFilePath(url)
        // A cached audio file makes no request and does not raise mCurrDownloadCount.
        if(!fileExists(path)) {
            val rt = downfile(getRealUrl(url), path)
            if (rt) {
                JalvetecLogger.d(url + "文件下载完成")
            } else {
                JalvetecLogger.d(url + "文件下载失败")
            }
        }
    }

    @Throws(IOException::class)
    private fun downloadRecordFile(url: String) {
        // Same steps and cache path as downloadAudioFile; downloadFiles calls it for sounds typed
        // common.
        val path = CacheMgr.getAudioFilePath(url)
        if(!fileExists(path)) {
            val rt = downfile(getRealUrl(url), path)
            if (rt) {
                JalvetecLogger.d(url + "文件下载完成")
            } else {
                JalvetecLogger.d(url + "文件下载失败")
            }
        }
    }

     /**
     * 文件是否存在
     */
    private fun fileExists(filePath: String): Boolean {
        val f = File(filePath)
        // isFile is false for a directory, so a directory at the path does not count as a cached
        // file.
        return f.isFile && f.exists()
    }

    /**
     * 下载文件
     */
    @Throws(IOException::class)
    private fun downfile(url: String, outFilePath: String): Boolean {
        val realUrl = getRealUrl(url)
        // Returns false without any request when the resolved url or the output path is empty, and
        // true when the output file already exists.
        if (FormatValidationTools.isEmpty(realUrl) || FormatValidationTools.isEmpty(outFilePath))
            return false
        if (fileExists(outFilePath))
            return true
        JalvetecLogger.d("下载资源 $url -> $outFilePath")
        var isSuccess = false
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(realUrl)
            .build()
        // execute blocks until the response arrives and throws IOException on a connection
        // failure, which propagates up to downloadFiles.
        val response = client.newCall(request).execute()
        // A non-success status or a missing body skips saving, and the method returns false.
        if (response.isSuccessful) {
            response.body()?.let { responseBody ->
                val inputstream = responseBody.byteStream()
                //保存到文件
                isSuccess = FileTools.saveToFile(inputstream, outFilePath)
                inputstream.close()
            }
        }
        // Closing the response releases its connection on both the success and the failure path.
        response.close()
        // Raised after every request that got a response, whether or not saving succeeded, so
        // progress also advances on failed downloads.
        mCurrDownloadCount += 1
        return isSuccess
    }

    /**
     * Counts assets whose cache file is missing, checking the same places downloadFiles fills; for
     * example, two scenes with the same missing background add 2, but two sounds with the same
     * missing url add 1, because only audio urls are de-duplicated through countedAudio.
     */
    private fun calcMaterialCount(model: TemplateModel): Int {
        var totalCount = 0
        val countedAudio = mutableSetOf<String>()
        model.sound?.forEach {
            when(it.type) {
                ValueOf.SoundType.background,
                ValueOf.SoundType.common -> {
                    // The && short-circuits, so a cached url never enters the set, and add returns
                    // false for a repeated url.
                    if(!existsAudioFilePath(it.url) && countedAudio.add(it.url)) {
                        totalCount += 1
                    }
                }
            }
        }
        model.scenes.forEach {
            it.sound?.forEach { its ->
                when(its.type) {
                    ValueOf.SoundType.background,
                    ValueOf.SoundType.common-> {
                        if(!existsAudioFilePath(its.url) && countedAudio.add(its.url)) {
                            totalCount += 1
                        }
                    }
                }
            }
            it.background?.let { b ->
                b.url?.let { u ->
                    if(!existsImageFilePath(u)) {
                        totalCount += 1
                    }
                }
            }
            it.specialEffects?.let {its ->
                if(its.isHasFilter) {
                    // Unlike the other image checks, this one calls FileTools.exists directly on
                    // the cache path.
                    val path = CacheMgr.getFileLocalFilePath(its.url)
                    if(!FileTools.exists(path)) {
                        totalCount += 1
                    }
                }
            }
            val sceneEnterHandUrl = it.enterEffect.hand?.url
            if (!sceneEnterHandUrl.isNullOrEmpty()) {
                if (!existsImageFilePath(sceneEnterHandUrl))
                    totalCount += 1
            }
            val sceneExitHandUrl = it.exitEffect?.hand?.url
            if (!sceneExitHandUrl.isNullOrEmpty()) {
                if (!existsImageFilePath(sceneExitHandUrl))
                    totalCount += 1
            }
            it.sprites.forEach { sprite ->
                val spriteEnterHandUrl = sprite.enterEffect?.hand?.url
                if (!spriteEnterHandUrl.isNullOrEmpty()) {
                    if (!existsImageFilePath(spriteEnterHandUrl))
                        totalCount += 1
                }
                val spriteExitHandUrl = sprite.exitEffect?.hand?.url
                if (!spriteExitHandUrl.isNullOrEmpty()) {
                    if (!existsImageFilePath(spriteExitHandUrl))
                        totalCount += 1
                }
                if(sprite is ImageSprite || sprite is SvgSprite || sprite is LottieSprite || sprite is VideoSprite || sprite is GifSprite) {
                    if(!existsImageFilePath(sprite.url)) {
                        totalCount += 1
                    }
                }
                if(sprite is PhotoFrameSprite) {
                    if(!existsImageFilePath(sprite.url)) {
                        totalCount += 1
                    }
                    sprite.fillContent?.let { f ->
                        if(!existsImageFilePath(f.url)) {
                            totalCount += 1
                        }
                    }
                }
                if(sprite is TextSprite) {
                    val fontUrl = sprite.font.fontFamilyUrl
                    if (!fontUrl.isNullOrBlank()) {
                        //生成缓存路径
                        val path = getFontCachePath(sprite.font.fontFamilyUrl)
                        // Fonts are checked at their font cache path, which is where downloadFiles
                        // saves them.
                        if(!path.isFileExists()) {
                            totalCount += 1
                        }
                    }
                }
            }
        }
        return totalCount
    }
}
