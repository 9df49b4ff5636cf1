/*
 * Builds the storage paths declared here from one root under external storage, and makes the main
 * folders when the companion is first initialized. Fixed folders are plain strings joined from
 * MAIN_PATH. Per-work folders sit under WORK_MAIN_PATH as works/<workId>/, with video, audio, data
 * and temp subfolders that each getter creates on demand before returning a path. Getters that
 * return a file path create only its parent folder, never the file. Every path is a val computed
 * once, so a later change to external storage is not picked up.
 */
package com.jalvetec.laihuabase.constants

import android.os.Environment
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import java.io.File

/**
 * @Description:存储常量
 */
class StorageConstants {

    companion object {
        //---------------------------------cache目录------------------------------------------
        val ROOT_PATH = Environment.getExternalStorageDirectory().absolutePath
        //根目录
        val MAIN_PATH = ROOT_PATH + "/Android/data/" + "com.jalvetec.video"
        //缓存目录
        val MAIN_CACHE_PATH = MAIN_PATH + "/cache"
        //其它缓存目录
        val MAIN_RESOURCE_PATH = MAIN_PATH + "/resource"
        //图片素材缓存目录
        val IMAGE_CACHE_PATH = MAIN_RESOURCE_PATH + "/image"
        //Gif缓存目录
        val GIF_CACHE_PATH = MAIN_RESOURCE_PATH + "/gif"
        //建模本地目录
        val MODELLING_LOCAL_PATH = MAIN_RESOURCE_PATH + "/modelling/local"
        //建模压缩包目录
        val MODELLING_ZIP_PATH = MAIN_RESOURCE_PATH + "/modelling/zip"

        //视频素材缓存目录
        val VIDEO_CACHE_PATH = MAIN_RESOURCE_PATH + "/video"
        //视频封面目录
        val POSTER_CACHE_PATH = "/" + IMAGE_CACHE_PATH + "/poster/"
        //录音音乐等素材缓存目录
        val AUDIO_CACHE_PATH = MAIN_RESOURCE_PATH + "/audio/"
        //录音temp目录
        val AUDIO_TEMP_CACHE_PATH = MAIN_RESOURCE_PATH + "/audio/temp/"
        //文件缓存目录
        val FILE_CACHE_PATH = MAIN_RESOURCE_PATH + "/file"
        //滤镜素材缓存目录
        val FILTER_CACHE_PATH = MAIN_PATH + "/filter"
        //绘制内容
        val RECORD_CACHE_PATH = MAIN_RESOURCE_PATH + "/record/"
        //绘制temp内容
        val RECORD_TEMP_CACHE_PATH = MAIN_RESOURCE_PATH + "/record/temp/"
        //字体内容
        val FONT_CACHE_PATH = MAIN_RESOURCE_PATH + "/font/"
        //插图模板内容
        val ILLUSTRATE_TEMPLATE_CACHE_PATH = MAIN_RESOURCE_PATH + "/illustrateTemplate/"
        //输出目录
        val EXPORT_PATH = MAIN_PATH + "/export"
        /**
         * private set lets only this companion reassign the suffix; nothing in the companion
         * reassigns it, so work video paths use "video".
         */
        var WORK_VIDEO_PATH_STUFFIX = "video"
            private set
        const val WORK_DATA_PATH_STUFFIX = "data"
        var WORK_AUDIO_PATH_STUFFIX = "audio"
            private set
        /**
         * Each work gets its own folder under this root, named by its workId; the work getters
         * below all build on it.
         */
        val WORK_MAIN_PATH = "$MAIN_PATH/works"
        val SPLASH_MAIN_PATH = "$MAIN_CACHE_PATH/splash"
        val DOWNLOAD_CACHE_PATH = "$MAIN_CACHE_PATH/downloads"
        val PPT_MAIN_PATH = "$MAIN_CACHE_PATH/ppt"
        /**
         * Ends with a slash, unlike MAIN_CACHE_PATH, so names are appended directly, as
         * getVideoEditCoverPath does.
         */
        val VIDEO_EDIT_CACHE_PATH = "${MAIN_RESOURCE_PATH}/video_edit/"


        /**
         * Example: videoId "v1" gives VIDEO_EDIT_CACHE_PATH + "cover/v1.png". The cover subfolder
         * is made neither here nor in init, so whoever writes the file must create it first.
         */
        fun getVideoEditCoverPath(videoId: String): String {
            return "${VIDEO_EDIT_CACHE_PATH}cover/${videoId}.png"
        }


        /**
         * Runs once when the companion is initialized, after every property above is set, because
         * Kotlin runs companion initializers and init blocks in source order. Reading any
         * non-const member triggers it; const values such as WORK_DATA_PATH_STUFFIX are inlined
         * and do not.
         */
        init {
            // The app's own external folder, made with its parents as Android makes it for the app
            File(MAIN_PATH).mkdirs()
            // File.mkdir makes only the last level, so each parent must come before its children
            // in this array, e.g. MAIN_RESOURCE_PATH before IMAGE_CACHE_PATH. Paths left out, such
            // as FILTER_CACHE_PATH, DOWNLOAD_CACHE_PATH, POSTER_CACHE_PATH and the modelling and
            // temp folders, are not made here.
            val cacheDirs = arrayOf(
                MAIN_PATH,
                MAIN_CACHE_PATH,
                MAIN_RESOURCE_PATH,
                IMAGE_CACHE_PATH,
                GIF_CACHE_PATH,
                VIDEO_CACHE_PATH,
                AUDIO_CACHE_PATH,
                RECORD_CACHE_PATH,
                FONT_CACHE_PATH,
                ILLUSTRATE_TEMPLATE_CACHE_PATH,
                FILE_CACHE_PATH,
                EXPORT_PATH,
                WORK_MAIN_PATH,
                SPLASH_MAIN_PATH,
                PPT_MAIN_PATH,
                VIDEO_EDIT_CACHE_PATH
            )
            // The exists check skips folders left from earlier runs; mkdir's Boolean result is not
            // read, so the loop goes on either way.
            for (path in cacheDirs) {
                val f = File(path)
                if (!f.exists()) {
                    f.mkdir()
                }
            }
        }

        /*****WORKS目录*/
        private fun getWorkMainPath(workId: String): String? {
            // Example: workId "42" gives WORK_MAIN_PATH + "/42"; mkdirs also creates works/ itself
            // if it is absent.
            val dirPath = String.format("%s/%s", WORK_MAIN_PATH, workId)
            val dir = File(dirPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // Called on every lookup with a trailing slash, whether or not the folder already
            // existed.
            FileTools.getInstance().makeNomediaFile("$dirPath/")
            // Null means the folder still does not exist after mkdirs, which lets callers tell a
            // failed create from success.
            return if (dir.exists()) {
                dirPath
            } else {
                null
            }
        }

        fun getWorkTempPath(workId: String): String? {
            // Passes on getWorkMainPath's null, so a work folder that cannot be made yields null
            // rather than a temp path beneath it.
            val mainPath = getWorkMainPath(workId) ?: return null
            val path = String.format("%s/temp", mainPath)
            val dir = File(path)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // Returned even if this mkdirs fails; only the parent folder's existence is checked.
            return path
        }

        /**
         * Example: workId "42" gives works/42/video/out.mp4. This getter and the ones after it do
         * not call getWorkMainPath, so they skip its nomedia step and never return null.
         */
        fun getWorkVideoPath(workId: String): String {
            val dirPath =
                String.format("%s/%s/%s", WORK_MAIN_PATH, workId, WORK_VIDEO_PATH_STUFFIX)
            val dir = File(dirPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return String.format("%s/out.mp4", dirPath)
        }

        /**
         * Shares the video folder with getWorkVideoPath, giving works/42/video/cover.jpeg.
         */
        fun getWorkVideoCoverPath(workId: String): String {
            val dirPath =
                String.format("%s/%s/%s", WORK_MAIN_PATH, workId, WORK_VIDEO_PATH_STUFFIX)
            val dir = File(dirPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return String.format("%s/cover.jpeg", dirPath)
        }

        /**
         * Gives works/42/audio/out.aac; only the audio folder is made, not the file.
         */
        fun getWorkAudioPath(workId: String): String {
            val dirPath =
                String.format("%s/%s/%s", WORK_MAIN_PATH, workId, WORK_AUDIO_PATH_STUFFIX)
            val dir = File(dirPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return String.format("%s/out.aac", dirPath)
        }

        /**
         * Unlike the other work getters this returns the folder itself, with a trailing slash:
         * works/42/data/.
         */
        fun getWorkDataPath(workId: String): String {
            val dirPath = String.format(
                "%s/%s/%s/",
                WORK_MAIN_PATH,
                workId,
                WORK_DATA_PATH_STUFFIX
            )
            val dir = File(dirPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return dirPath
        }

        /**
         * Makes no folder. With isAutoSave the name is always auto.jpeg, so every autosave of a
         * work maps to the same file; otherwise CacheMgr.getFileLocalId(workId, "jpeg") supplies
         * the name under works/<workId>/.
         */
        fun getWorkDraftCoverPath(workId: String, isAutoSave: Boolean = false): String {
            return String.format(
                "%s/%s/%s", WORK_MAIN_PATH, workId,
                if (isAutoSave) "auto.jpeg" else CacheMgr.getFileLocalId(
                    workId,
                    "jpeg"
                )
            )
        }

        /**
         * Four roots; every entry is non-null despite the String? element type.
         */
        fun getCacheClearDeny(): Array<String?> {
            return arrayOf(
                MAIN_PATH,
                MAIN_RESOURCE_PATH,
                EXPORT_PATH,

                WORK_MAIN_PATH
            )
        }

        /**
         * Gives FILE_CACHE_PATH + "/apk"; the folder is not created, and the result is never null
         * although typed String?.
         */
        fun getApkCacheDir(): String? {
            return String.format("%s/%s", FILE_CACHE_PATH, "apk")
        }

        /**
         * This group and PRIVATE_CACHE_TYPE hold the same six names with the same string values,
         * so a value from one compares equal to its match in the other.
         */
        interface PRIVATE_PERSISTENT_CACHE_TYPE {
            companion object {
                const val IMG = "images"
                const val VIDEO = "videos"
                const val AUDIO = "audios"
                const val FILES = "files"
                const val LOTTIE = "lotties"
                const val SVG = "svgs"
            }
        }

        interface PRIVATE_CACHE_TYPE {
            companion object {
                const val IMG = "images"
                const val VIDEO = "videos"
                const val AUDIO = "audios"
                const val FILES = "files"
                const val LOTTIE = "lotties"
                const val SVG = "svgs"
            }
        }

    }

}
