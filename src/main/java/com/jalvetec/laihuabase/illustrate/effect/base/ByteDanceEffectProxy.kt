/*
 * Makes sure the effect algorithm resources exist on local storage, then fills shared beauty and
 * filter lists. tryInitProvider runs loadResourceFile, which finishes at once when the hash.json
 * marker exists and otherwise downloads a zip, unzips it and creates the marker. Only after that
 * succeeds are initBeautyFeature and initFilterList run. Both lists live in the companion object,
 * so every instance writes to and every caller reads the same data.
 */
package com.jalvetec.laihuabase.illustrate.effect.base

import android.content.Context

import com.google.gson.Gson
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.creative.MaterialResCacheMgr
import com.jalvetec.laihuabase.illustrate.effect.v4.model.ComposerNode
import com.jalvetec.laihuabase.illustrate.effect.v4.model.FilterItem
import com.jalvetec.laihuabase.illustrate.effect.v4.model.FilterItemWrapper
import com.jalvetec.laihuabase.illustrate.utils.ZipUtils
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable

import java.io.File

class ByteDanceEffectProxy(
    val context: Context
) {
    companion object {
        /**
         * License
         */
        val licenseName = "jalvetec_20210406_20220405_com.jalvetec.video_v4.0.2.4.licbag"

        /**
         * 存放本地资源文件路径
         */
        val baseResourcePath = StorageConstants.MAIN_PATH + "/byte_dance"

        /**
         * 解压之后的资源文件夹名
         */
        val resourcePath = "resource"

        /**
         * Its presence is the only readiness check: loadResourceFile creates this file after a
         * successful unzip, so a missing marker triggers a new download.
         */
        val resourceHashFile = baseResourcePath + File.separator + resourcePath + "/hash.json"

        /**
         * 算法资源检查
         */
        fun checkResExists() = resourceHashFile.isFileExists()

        /**
         * 美颜属性列表
         */
        private val mBeautyFeatureArray = arrayListOf<ComposerNode>()

        private val mFilterFeatureArray = arrayListOf<FilterItem>()

        val filterList get() = mFilterFeatureArray

        val beautyFeatureList get() = mBeautyFeatureArray

        /**
         * Keeps the first occurrence of each node name, and inserts a name whose node passes
         * isAhead at index 0, so several such nodes end up in reverse order. With the list from
         * initBeautyFeature the result is beauty_Android_camera then reshape_camera, since neither
         * id passes isAhead.
         */
        fun generateComposerNodes(): Array<String> {
            // 去重，需要前置的节点放在最前面
            val resultList = arrayListOf<String>()
            val hashSet = HashSet<String>()
            for (cn in mBeautyFeatureArray) {
                if (hashSet.contains(cn.node)) {
                    continue
                }
                hashSet.add(cn.node)
                if (isAhead(cn)) {
                    resultList.add(0, cn.node)
                } else {
                    resultList.add(cn.node)
                }
            }
            return resultList.toTypedArray()
        }

        private fun isAhead(cn: ComposerNode): Boolean {
            // Clears the low 16 bits and compares the rest: 0x60100 becomes 0x60000 and passes,
            // while 0x20100 becomes 0x20000 and does not.
            return (cn.id and 0xFFFF.inv()) == 0x60000
        }
    }

    private val baseResourceUrl = SPUtils.getString("develop_resource_url", "https://cdn.example/appfile")
    private val resourceFileName = "jalvetec_bytedance_resources.zip"

    fun tryInitProvider(): Completable {
        // The lists are filled only after the resource check or download completes; a failure is
        // passed to the emitter without touching them.
        return Completable.create { emitter ->
            loadResourceFile().schedule().subscribe({
                initBeautyFeature()
                initFilterList(context)
                emitter.onComplete()
            }, {
                emitter.onError(it)
            })
        }
    }

    fun checkResExists() = Companion.checkResExists()

    /**
     * Any exception from extraction is printed and reported as false instead of thrown.
     */
    private fun unzipResources(zipPath: String): Boolean {
        val targetPath = baseResourcePath + File.separator
        return try {
            ZipUtils.unzipFile(zipPath, targetPath)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun loadResourceFile(): Completable {
        // Runs when loadResourceFile is called, not on subscription, so the directory exists
        // before downloadFile writes the zip into it.
        File(baseResourcePath + File.separator + resourcePath).mkdirs()
        return Completable.create{
            if (checkResExists()) {
                it.onComplete()
            } else {
                val downloadUrl = baseResourceUrl + File.separator + resourceFileName
                val localPath = baseResourcePath + File.separator + resourcePath + File.separator + resourceFileName
                // Called synchronously inside the create block, so the subscribing thread waits
                // for the whole download and unzip.
                var result = MaterialResCacheMgr.downloadFile(downloadUrl, localPath)
                //下载完成之后解压
                if (result) {
                    // If the unzip fails, result becomes false, no marker is created and the
                    // emitter gets an error, but the zip is still deleted below.
                    result = unzipResources(localPath)
                    if (result) {
                        val hashFile = File(resourceHashFile)
                        hashFile.createNewFile()
                    }
                    //解压之后删除压缩包
                    FileTools.delete(localPath)
                }
                if (result) {
                    it.onComplete()
                } else {
                    it.onError(RuntimeException("下载算法资源失败"))
                }
            }
        }
    }

    /**
     * 初始化美颜属性列表
     */
    private fun initBeautyFeature() {
        // Clearing first means repeated tryInitProvider calls rebuild the shared list instead of
        // appending duplicates.
        mBeautyFeatureArray.clear()

        mBeautyFeatureArray.add(
            ComposerNode(
                0x10100,
                "beauty_Android_camera",
                "smooth",
                1f
            )
        )
        mBeautyFeatureArray.add(
            ComposerNode(
                0x10200,
                "beauty_Android_camera",
                "whiten",
                1f
            )
        )
        mBeautyFeatureArray.add(ComposerNode(0x20100, "reshape_camera", "Internal_Deform_Overall", 1f))
        mBeautyFeatureArray.add(ComposerNode(0x20200, "reshape_camera", "Internal_Deform_Eye", 1f))
    }

    /**
     * 初始化滤镜列表格式化之后使用
     */
    private fun initFilterList(context: Context) {
        // Cleared before loading, so each successful initialisation replaces the shared filter
        // list with the asset file's entries in file order.
        mFilterFeatureArray.clear()
        val filterJson = FileTools.getStringFromAssets(context, "illustrate/byte_filter_config.json")
        val wrapper = Gson().fromJson(filterJson, FilterItemWrapper::class.java)
        for (f in wrapper.filter) {
            JalvetecLogger.d("添加滤镜 ${f.title} - ${f.resource}")
            mFilterFeatureArray.add(f)
        }
    }


}
