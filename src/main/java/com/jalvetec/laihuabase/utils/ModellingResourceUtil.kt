/*
 * Makes sure a modelling resource exists on disk before running a callback. checkModellingResource
 * checks a persisted flag and the extracted path. If either fails, it clears the flag and shows a
 * confirm dialog whose confirm button starts loadModellingData. That method reuses a cached zip
 * whose MD5 matches the constant, or downloads it, filling 0–80 of a progress dialog. deCompress
 * then extracts the zip into the local path, fills 80–100, sets the flag and calls the callback.
 * release sets the shared cancel flag, which stops later dialog updates and the callback, and
 * cancels the download call.
 */
package com.jalvetec.laihuabase.utils

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.android.laihuabase.R
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.security.MD5Tools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.executor.ExecutorServiceManager
import com.jalvetec.laihuabase.load.downLoadFile
import com.jalvetec.laihuabase.widget.dialog.ProgressDialog
import com.jalvetec.laihuabase.widget.dialog.getDescDialogInstance
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Observable
import okhttp3.Call
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.CRC32
import java.util.zip.CheckedInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * callBack runs only when the resource is already present or has just been extracted without
 * release being called.
 */
class ModellingResourceUtil(context: Context, fragmentManager: FragmentManager, callBack: () -> Unit) {

    companion object {
        /**
         * Set true only after an extraction succeeds and reset to false whenever the check fails,
         * so an interrupted run leads to a new prompt.
         */
        private const val SP_KEY_MODELLING_FLAG = "sp_key_modelling_flag"
        private const val MODELLING_ZIP_NAME = "modelling.zip"
        private const val MODELLING_URI = "https://resources.assets.example/appfile/modelling_android_a6fd752.zip"
        /**
         * A cached zip whose hash equals this value is extracted directly and the download is
         * skipped.
         */
        private const val MODELLING_FILE_MD5 = "af4bae0290738d498f90e6b8f97c2be5"
    }

    private var mContext: Context? = null
    private var mFragmentManager: FragmentManager? = null
    /**
     * Created once, on the first loadModellingData call that has a context, and reused by later
     * calls.
     */
    private lateinit var mLoadingProgressDialog: ProgressDialog
    private var mDownModellingCall: Call? = null
    private var mCallBack: () -> Unit = {}

    /**
     * Read on the executor and download threads and written by release, so an AtomicBoolean is
     * used; execute clears it at the start of each run.
     */
    @Volatile
    private var mIsCanceled = AtomicBoolean(false)

    init {
        mContext = context
        mFragmentManager = fragmentManager
        mCallBack = callBack
    }

    /**
     * Offset added to the download share of the progress bar; checkModellingResource resets it to
     * 0.
     */
    private var updateBase = 0
    private var updateSpeed = 8

    fun execute() {
        checkModellingResource()
    }

    private fun checkModellingResource(){
        mIsCanceled.set(false)
        updateBase = 0
        // A prompt is needed if the flag is false, the extracted path is missing, or its
        // File.length() is 0 or less.
        if(!SPUtils.getBoolean(SP_KEY_MODELLING_FLAG, false) || !FileTools.exists(StorageConstants.MODELLING_LOCAL_PATH) || File(StorageConstants.MODELLING_LOCAL_PATH).length() <= 0){
            SPUtils.putBoolean(SP_KEY_MODELLING_FLAG, false)
            val dialog = getDescDialogInstance(
                getS(R.string.cancel),
                getS(R.string.confirm),
                getS(R.string.download_modelling_resource_hint),
                getS(R.string.download_modelling_resource_hint_title),
                false
            )
            // Only the confirm button starts loading; cancelling leaves the callback unrun.
            dialog.rightClick = {
                loadModellingData()
            }
            mFragmentManager?.let {
                dialog.show(it, "load_modelling_dialog_fragment")
            }
            // Returns without calling mCallBack; after a download, the callback instead comes from
            // deCompress.
            return
        }
        mCallBack()
    }

    private fun loadModellingData(){
        val downloadPath = StorageConstants.MODELLING_ZIP_PATH + "/$MODELLING_ZIP_NAME"
        val downloadFile = File(downloadPath)
        mContext?.let {
            // Creates the dialog and its listener only once; the next line re-shows it on later
            // calls.
            if(!this::mLoadingProgressDialog.isInitialized){
                mLoadingProgressDialog = ProgressDialog(it)
                mLoadingProgressDialog.show()
                mLoadingProgressDialog.progress = 0
                mLoadingProgressDialog.setOnClickListener {
                    release()
                }
            }
            if(!mLoadingProgressDialog.isShowing) mLoadingProgressDialog.show()
        }
        // MD5 hashing, the download and extraction all start on the shared executor, off the
        // calling thread.
        ExecutorServiceManager.newInstance().commonExecutor.execute {
            if(downloadFile.exists() && downloadFile.length() > 0 && MD5Tools.getFileMD5(downloadFile.absolutePath) == MODELLING_FILE_MD5){
                deCompress()
            } else {
                mDownModellingCall = downLoadFile(
                    MODELLING_URI,
                    StorageConstants.MODELLING_ZIP_PATH + File.separator + MODELLING_ZIP_NAME,
                    {
                        deCompress()
                    },
                    {
                        // The second callback only dismisses the dialog, and skips that once
                        // release has run.
                        if(!mIsCanceled.get())  mLoadingProgressDialog.dismiss()
                    },
                    { progress, total ->
                        if (!mIsCanceled.get() && mLoadingProgressDialog.isShowing) {
                            // Download maps to 0–80: with updateBase 0, progress 500 of total 1000
                            // gives 0 + 80 × 0.5 = 40.
                            mLoadingProgressDialog.progress = (updateBase + 80 * (progress / (total * 1.0f))).toInt()
                        }
                    }
                )
            }
        }
    }

    /**
     * Does not dismiss the dialog; callbacks that check the flag stop updating it and skip
     * mCallBack.
     */
    fun release(){
        mIsCanceled.set(true)
        mDownModellingCall?.cancel()
    }

    /**
     * Both paths are canonicalized, so "..", "." and symlinks are resolved before comparing. With
     * base /data/m, entry "../x" becomes /data/x, which fails the prefix test and throws. That
     * IOException ends extraction with result false.
     */
    private fun resolveEntryFile(baseDir: String, entryName: String): File {
        val base = File(baseDir).canonicalFile
        val target = File(baseDir + "/" + entryName).canonicalFile
        if (target != base && !target.path.startsWith(base.path + File.separator)) {
            throw IOException("Zip entry outside of target directory: $entryName")
        }
        return target
    }

    private fun deCompress(){
        val zipFilePath = StorageConstants.MODELLING_ZIP_PATH + File.separator + MODELLING_ZIP_NAME
        val unZipFilePath = StorageConstants.MODELLING_LOCAL_PATH
        val observable = Observable.create<Boolean> { emitter ->
            var fis: FileInputStream? = null
            var cis: CheckedInputStream? = null
            var zis: ZipInputStream? = null
            var bis: BufferedInputStream? = null
            var totalSize = 0L
            var result = false
            fis = FileInputStream(zipFilePath)
            cis = CheckedInputStream(fis, CRC32())
            zis = ZipInputStream(cis)
            try {
                // The first pass reads the central directory only to sum uncompressed sizes for
                // progress. If it fails, the total is 0 and per-entry progress stays at 80.
                totalSize = try{
                    val zipFile = ZipFile(zipFilePath)
                    val entries = zipFile.entries()
                    var totalSize = 0L
                    while (entries.hasMoreElements()) {
                        val entry = entries.nextElement()!!
                        totalSize += entry.size
                    }
                    zipFile.close()
                    totalSize
                }catch (e: IOException){
                    0L
                }
                var entry: ZipEntry?
                var size: Long = 0
                // Extraction fills the progress bar from 80 to 100
                if(!mIsCanceled.get()){
                    mLoadingProgressDialog.progress = (80 + 0 * 0.2).toInt()
                }
                bis = BufferedInputStream(zis)
                // The stream is read in entry order; bis wraps zis, so each inner read loop ends
                // at the end of the current entry.
                while (zis.nextEntry.also { entry = it } != null) {
                    val name = entry!!.name
                    if (entry!!.isDirectory) {
                        val f = resolveEntryFile(unZipFilePath, name)
                        if (!f.exists()) {
                            f.mkdirs()
                        }
                    } else {
                        val fileName = resolveEntryFile(unZipFilePath, name)
                        // Creates parent directories for file entries whose directory entry is
                        // absent or comes later in the zip.
                        fileName.parentFile?.mkdirs()
                        val fileOutputStream = FileOutputStream(fileName)
                        val bos = BufferedOutputStream(fileOutputStream)
                        try {
                            val buffer = ByteArray(5 * 1024)
                            var count: Int
                            while (bis.read(buffer).also { count = it } != -1) {
                                size += count.toLong()
                                bos.write(buffer, 0, count)
                            }
                            // size is cumulative across entries: 30 MB written of 60 MB total
                            // gives 50, shown as 80 + 50 × 0.2 = 90.
                            val progress = if (totalSize > 0) (size * 100 / totalSize).toInt() else 0
                            if(!mIsCanceled.get()){
                                mLoadingProgressDialog.progress = (80 + progress * 0.2).toInt()
                            }
                        } finally {
                            bos.close()
                        }
                    }
                }
                if(!mIsCanceled.get()){
                    mLoadingProgressDialog.progress = (80 + 100 * 0.2).toInt()
                }
                // Set only after every entry is written; any exception, including a rejected entry
                // path, leaves it false.
                result = true
            } catch (e: Exception) {
                JalvetecLogger.e(e.toString())
            } finally {
                bis?.close()
                fis.close()
                cis.close()
                zis.close()
            }
            // Emits exactly one value; an exception is logged and produces false rather than an
            // error signal.
            emitter.onNext(result)
        }
        observable.schedule().subscribe({
            if(!mIsCanceled.get() && mLoadingProgressDialog.isShowing) mLoadingProgressDialog.dismiss()
            if(it){
                // The flag is stored even if release has run, so the next check finds the
                // extracted files and skips the prompt.
                SPUtils.putBoolean(SP_KEY_MODELLING_FLAG, true)
                if(!mIsCanceled.get())  mCallBack()
            }else JalvetecLogger.i("=======", "modelling压缩文件解压失败")
        },{
            // Error path: closes the dialog and logs a failure message without changing the flag.
            if(!mIsCanceled.get() && mLoadingProgressDialog.isShowing) mLoadingProgressDialog.dismiss()
            JalvetecLogger.i("=======", "modelling压缩文件解压失败")
        })
    }

}
