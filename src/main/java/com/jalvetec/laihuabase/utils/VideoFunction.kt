/*
 * Saves a local or remote video into the device gallery. A local path goes straight to
 * saveVideoToGalleryAndroidQ. A remote URL is first downloaded into the video cache directory
 * under a derived name, and the same gallery step runs once the download succeeds. The gallery
 * steps run their blocking work on an Rx stream via schedule(), report through success and failed
 * callbacks, and dispose their own subscription. checkExternalStorage gates both gallery steps.
 */
package com.jalvetec.laihuabase.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import com.android.laihuabase.R
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.file.isExistFile
import com.jalvetec.framework.utils.file.saveVideoToGallery
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.load.downLoadFile
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import okhttp3.Call

const val VIDEO_LOCAL_KEY = "video_local"


/**
 * Returns the okhttp Call of the download, which lets the caller cancel it, and null for a local
 * source, where no download happens.
 */
fun saveVideoToGallery(
    context: Context,
    videoPathOrUrl: String,
    videoTitle: String?,
    videoId: String,
    success: (Pair<Uri, String>) -> Unit = {},
    progress: (Long, Long) -> Unit,
    failed: (Throwable) -> Unit = {}
):Call?{
    if(videoPathOrUrl.isLocalPath()){
        saveVideoToGalleryAndroidQ(videoPathOrUrl,videoTitle,context,success,failed)
        return null
    }

    var name = if(videoTitle.isNullOrEmpty()){
        // Takes the last path segment, so ".../a/clip.mp4" gives "clip.mp4"; a URL ending in "/"
        // gives an empty name, which falls back to a fixed prefix plus epoch seconds.
        val url = videoPathOrUrl.substring(videoPathOrUrl.lastIndexOf("/") + 1)
        if (url.isEmpty()) "JalveTecVideo" + System.currentTimeMillis() / 1000 else url
    }else{
        videoTitle
    }
    if(name.endsWith(".mp4")){
        // replace removes every ".mp4" in the name, not only the suffix, before ".mp4" is appended
        // again below.
        name = name.replace(".mp4","")
    }
    val path = StorageConstants.VIDEO_CACHE_PATH +"/" + name + ".mp4"
    // An existing file of the same name is deleted, so the download writes a fresh copy.
    if(isExistFile(path)){
        FileTools.delete(path)
    }
    return downLoadFile(getRealUrl(videoPathOrUrl), path, {
        // Passes the stripped name, without ".mp4", as the gallery file name.
        saveVideoToGalleryAndroidQ(path,name,context,success,failed)
    }, {
        failed(it)
    }, progress)
}

/**
 * Copies the file into DCIM; with override false, an existing target shows a toast and counts as
 * success without copying.
 */
private fun saveToGallery(originPath: String, fileName:String, override:Boolean = false, success: (String) -> Unit, failed: (Throwable) -> Unit){
    if(checkExternalStorage()){
        val parentPath = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + "/"
        val dirFilePath = parentPath + fileName
        if(!override && isExistFile(dirFilePath)){
            toastS(getS(R.string.gallery_has_video))
            success(dirFilePath)
            return
        }
        // The callbacks capture this variable, so dispose only reaches the subscription after
        // subscribe has returned and assigned it.
        var disposable:Disposable? = null
        disposable = Observable.fromCallable {
            // A false result from copyFile becomes an error, which routes to failed.
            if(FileTools.copyFile(originPath,dirFilePath)){
                dirFilePath
            }else{
                throw Throwable("保存到相册失败")
            }
        }.schedule().subscribe(Consumer{
            success(it)
            disposable?.dispose()
        },Consumer{
            failed(it)
            disposable?.dispose()
        })
    }else{
        ToastUtils.show(getS(R.string.storage_not_used))
        failed(Throwable(getS(R.string.storage_not_used)))
    }
}

fun saveVideoToGalleryAndroidQ(originPath: String, fileName:String?, context: Context, success: (Pair<Uri, String>) -> Unit, failed: (Throwable) -> Unit){
    if(checkExternalStorage()){
        var disposable:Disposable? = null
        disposable = Single.create<Pair<Uri,String>> {
            // Calls the three-argument saveVideoToGallery from the framework file utils; a null
            // result becomes an error.
            val v = saveVideoToGallery(originPath, fileName, context)
            if(v != null){
                it.onSuccess(v)
            }else{
                it.onError(Throwable("移动到相册失败"))
            }
        }.schedule().subscribe(Consumer{
            success(it)
            disposable?.dispose()
        },Consumer{
            failed(it)
            disposable?.dispose()
        })
    }else{
        // Without writable storage it shows a toast and still calls failed, so the caller always
        // gets one callback.
        ToastUtils.show(getS(R.string.storage_not_used))
        failed(Throwable(getS(R.string.storage_not_used)))
    }
}

/**
 * A blank title falls back to "JalvetecVideo" plus epoch seconds, and a missing suffix falls back to
 * mp4.
 */
fun getSaveGalleryVideoName(videoUrl:String, videoTitle:String?):String{
    // Unlike saveVideoToGallery, this keeps the source's suffix and tests the title with
    // isNullOrBlank, so a whitespace-only title also falls back.
    val srcSuffix = CacheMgr.getSuffix(videoUrl)
    val fileSuffix = (if(srcSuffix.isEmpty())"mp4" else srcSuffix)
    val name = if(videoTitle.isNullOrBlank()) "JalvetecVideo" + System.currentTimeMillis()/1000 else videoTitle
    return "$name.$fileSuffix"
}

/**
 * True only for MEDIA_MOUNTED; read-only media counts as unavailable because both flags must be
 * true.
 */
fun checkExternalStorage():Boolean{
    var mExternalStorageAvailable = false
    var mExternalStorageWriteable = false
    val state = Environment.getExternalStorageState()
    if (Environment.MEDIA_MOUNTED == state) {
        // We can read and write the media
        mExternalStorageAvailable = true
        mExternalStorageWriteable = true
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY == state) {
        // We can only read the media
        mExternalStorageAvailable = true
        mExternalStorageWriteable = false
    } else {
        // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
        mExternalStorageAvailable = false
        mExternalStorageWriteable = false
    }
    return mExternalStorageAvailable && mExternalStorageWriteable
}
