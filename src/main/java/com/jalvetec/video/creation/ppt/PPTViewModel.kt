/*
 * Loads lists of files and resolves a picked PPT document, doing the work off the caller's flow
 * and publishing results through two LiveData fields. The list methods wrap a FileItemUtils
 * listing or a MediaStore query in an RxJava Single, sort the resulting FileItem list and post it
 * to mFileListObserver. requestOpenPPT instead copies the chosen document into the PPT cache
 * directory and posts the copy's path to mPPTPathObserver. Every call first sets the loading
 * state, then dismisses it on both success and error, passing the error message in the error case.
 * All subscriptions are added to mCompositeDisposable.
 */
package com.jalvetec.video.creation.ppt

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.annotation.RequiresApi
import androidx.lifecycle.MutableLiveData
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.model.FileItem
import com.jalvetec.laihuabase.utils.FileItemUtils
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.ResourceSingleObserver
import io.reactivex.schedulers.Schedulers
import java.io.File

class PPTViewModel : BaseViewModel() {

    /**
     * Filled by all four list-loading methods; each new result replaces the previous list.
     */
    val mFileListObserver = MutableLiveData<ArrayList<FileItem>>()
    /**
     * Receives the cache-copy path that requestOpenPPT produces.
     */
    val mPPTPathObserver = MutableLiveData<String?>()

    /**
     * Lists path through FileItemUtils.getFileItemList. A null result becomes an error, so the
     * observer only ever receives a non-null list sorted by FileItem's natural order.
     */
    fun loadQueryFile(path: String, onlyFile: Boolean = false) {
        setLoadingState()
        mCompositeDisposable.add(Single.create<ArrayList<FileItem>> { e ->
            val list = FileItemUtils.getFileItemList(path, onlyFile)
            list?.also {
                it.sort()
                e.onSuccess(it)
            } ?: e.onError(NullPointerException("list is null"))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ResourceSingleObserver<ArrayList<FileItem>>() {
                override fun onSuccess(fileList: ArrayList<FileItem>) {
                    setDismissLoadingState()
                    mFileListObserver.value = fileList
                }

                override fun onError(e: Throwable) {
                    // The error branch only clears the loading state with the message and leaves
                    // mFileListObserver unchanged.
                    setDismissLoadingState(e.message)
                }
            }))
    }

    /**
     * Same flow as loadQueryFile, but over several paths via getWechatQQFileItemList, and onlyFile
     * defaults to true.
     */
    fun loadMoreQueryFile(pathArray: Array<String>, onlyFile: Boolean = true) {
        setLoadingState()
        mCompositeDisposable.add(Single.create<ArrayList<FileItem>> { e ->
            val list = FileItemUtils.getWechatQQFileItemList(pathArray, onlyFile)
            list?.also {
                it.sort()
                e.onSuccess(it)
            } ?: e.onError(NullPointerException("list is null"))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ResourceSingleObserver<ArrayList<FileItem>>() {
                override fun onSuccess(fileList: ArrayList<FileItem>) {
                    setDismissLoadingState()
                    mFileListObserver.value = fileList
                }

                override fun onError(e: Throwable) {
                    setDismissLoadingState(e.message)
                }
            }))
    }

    /**
     * Same flow again, using getMultiFileItemList across all the given paths.
     */
    fun loadQueryMultiFile(pathArray: Array<String>, onlyFile: Boolean = true) {
        setLoadingState()
        mCompositeDisposable.add(Single.create<ArrayList<FileItem>> { e ->
            val list = FileItemUtils.getMultiFileItemList(pathArray, onlyFile)
            list?.also {
                it.sort()
                e.onSuccess(it)
            } ?: e.onError(NullPointerException("list is null"))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ResourceSingleObserver<ArrayList<FileItem>>() {
                override fun onSuccess(fileList: ArrayList<FileItem>) {
                    setDismissLoadingState()
                    mFileListObserver.value = fileList
                }

                override fun onError(e: Throwable) {
                    setDismissLoadingState(e.message)
                }
            }))
    }

    /**
     * The Q requirement comes from reading MediaStore.Downloads.RELATIVE_PATH from the cursor.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun requestPPTList(context: Context, pathType: Int) {
        setLoadingState()
        mCompositeDisposable.add(Single.create<ArrayList<FileItem>> {

            val fileList = ArrayList<FileItem>()

            val contentResolver = context.contentResolver
            val contentUri = MediaStore.Files.getContentUri("external")
            // Matches any external file whose DATA path ends in .ppt or .pptx.
            val selection = "(${MediaStore.Files.FileColumns.DATA} LIKE '%.ppt' or ${MediaStore.Files.FileColumns.DATA} LIKE '%.pptx')"

            try {
                contentResolver.query(contentUri, null, selection, null, null)?.use { cursor ->
                    val dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                    val pathColumn = cursor.getColumnIndex(MediaStore.Downloads.RELATIVE_PATH)
                    while (cursor.moveToNext()) {
                        val path = cursor.getString(dataColumn)
                        val relativePath = cursor.getString(pathColumn)
                        JalvetecLogger.d(TAG, "path = $path  -- relativePath = $relativePath")
                        // 0: all files, 1: WeChat files only, 2: QQ files only
                        when(pathType){
                            0 -> fileList.add(FileItem(File(path), false, from = getFileFrom(relativePath)))
                            // Both substring checks ignore case.
                            1 -> if(relativePath.contains("tencent", true) && relativePath.contains("MicroMsg", true)) {
                                fileList.add(FileItem(File(path), false))
                            }
                            // Types 1 and 2 build FileItem without the from label that type 0
                            // sets.
                            2 -> if(relativePath.contains("tencent", true) && relativePath.contains("qq", true)) {
                                fileList.add(FileItem(File(path), false))
                            }
                        }
                    }
                    cursor.close()
                }
            } catch (e: Exception) {
                it.onError(e)
            }
            // The list is sorted before it is emitted, as in the directory-based loaders.
            fileList.sort()
            it.onSuccess(fileList)
        }.schedule().subscribe({ list ->
            setDismissLoadingState()
            mFileListObserver.value = list
        }, {
            setDismissLoadingState(it.message)
        }))
    }

    /** Label describing which app the file came from, judged by its relative path. */
    private fun getFileFrom(relativePath: String): String {
        // Branches are tested in order, so a path containing tencent, MicroMsg and QQ gets the
        // first label. A path with none of them yields an empty string.
        return when {
            relativePath.contains("tencent", true) && relativePath.contains("MicroMsg", true) -> "来自微信"
            relativePath.contains("tencent", true) && relativePath.contains("QQ", true) -> "来自QQ"
            relativePath.contains("tencent", true) && relativePath.contains("WeixinWork", true) -> "企业微信"
            else -> ""
        }
    }


    /**
     * Checks run in a fixed order before any copying: a URI with a non-empty path, a logged-in
     * account, no pending draft, then a readable display name. Each failure emits a localized
     * message as the error.
     */
    fun requestOpenPPT(uri: Uri?, context: Context) {
        setLoadingState()
        mCompositeDisposable.add(Single.create<String> {
            if (uri == null || uri.path.isNullOrEmpty()) {
                it.onError(Throwable(getS(R.string.ppt_file_path_error)))
                return@create
            }
            if (!AccountUtils.hasLogined()) {
                it.onError(Throwable(getS(R.string.not_login_ppt_translate_error)))
                return@create
            }
            // A non-empty stored draft id is taken to mean a translation is still in progress, so
            // a new one is refused.
            val draftId = SPUtils.getString("key_draft_id", "")
            if (draftId.isNotEmpty()) {
                it.onError(Throwable(getS(R.string.ppt_translating_wait_translated)))
                return@create
            }
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            if (cursor == null) {
                it.onError(Throwable(getS(R.string.ppt_file_path_error)))
                return@create
            }
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // nameIndex is negative when the provider lacks DISPLAY_NAME, and moveToFirst fails on
            // an empty result.
            if (nameIndex < 0 || !cursor.moveToFirst()) {
                it.onError(Throwable(getS(R.string.ppt_file_path_error)))
                cursor.close()
                return@create
            }

            val fileName = cursor.getString(nameIndex)
            JalvetecLogger.d(TAG, "fileName = $fileName")
            // Only the last name segment is used, so the copy stays in the PPT cache directory
            val baseName = fileName?.let { name -> File(name).name }.orEmpty()
            // For example, "../slides.pptx" reduces to "slides.pptx" and passes, while a bare "."
            // or ".." is rejected.
            if (baseName.isEmpty() || baseName == "." || baseName == "..") {
                it.onError(Throwable(getS(R.string.ppt_file_path_error)))
                cursor.close()
                return@create
            }
            // The document is opened read-only; a null descriptor is reported as missing read
            // permission.
            val parcelFileDescriptor = context.contentResolver.openFileDescriptor(uri, "r")
            if (parcelFileDescriptor == null) {
                it.onError(Throwable(getS(R.string.ppt_file_no_read_permission)))
                cursor.close()
                return@create
            } else {
                // Copy the shared document into the app's PPT cache directory
                val fileDescriptor = parcelFileDescriptor.fileDescriptor
                // For example, the display name "report.pptx" becomes PPT_MAIN_PATH +
                // "/report.pptx", so two documents with the same name map to the same path.
                val copyPath = StorageConstants.PPT_MAIN_PATH + "/" + baseName
                FileTools.copyPPTtoCache(fileDescriptor, copyPath)
                parcelFileDescriptor.close()
                // The path is emitted only after the copy returns and the descriptor is closed.
                it.onSuccess(copyPath)
            }
            cursor.close()

        }.schedule().subscribe({ filePath ->
            setDismissLoadingState()
            // The success handler clears the loading state before publishing the path.
            mPPTPathObserver.value = filePath
        }, {
            setDismissLoadingState(it.message)
        }))
    }

}
