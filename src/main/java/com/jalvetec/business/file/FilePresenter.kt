/*
 * Loads lists of FileItem on an RxJava IO thread and hands them to the view on the Android main
 * thread. Each public method wraps one lookup in a Single. Three delegate to FileItemUtils for one
 * path or an array of paths, and one queries MediaStore by name. Every outcome goes to
 * view.onFileItemList as a success flag, a list or null, and a message. The view is the only
 * shared state, so calls are independent and their results may arrive in any order.
 */
package com.jalvetec.business.file

import android.content.Context
import android.provider.MediaStore
import com.jalvetec.laihuabase.model.FileItem
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.FileItemUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.ResourceSingleObserver
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * 加载指定路径文件列表信息并返回主线程由View展示所有需要文件数据
 */
class FilePresenter(val view: FileContract.IFileView) : BasePresenter() {

    /**
     * Reads one directory through getFileItemList. Here onlyFile defaults to false, while the two
     * array-based methods default to true.
     */
    fun loadQueryFile(path: String, onlyFile: Boolean = false) {
        Single.create<ArrayList<FileItem>> { e ->
            val fileItemList = FileItemUtils.getFileItemList(path, onlyFile)
            // A null list from the utility becomes a NullPointerException, so the view receives a
            // failure with the message "list is null" rather than a null success.
            if (fileItemList != null) {
                // Sorts in place by FileItem's own natural ordering on the IO thread, before
                // emission.
                fileItemList.sort()
                e.onSuccess(fileItemList)
            } else {
                e.onError(NullPointerException("list is null"))
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResourceSingleObserver<ArrayList<FileItem>>() {

                    override fun onSuccess(fileList: ArrayList<FileItem>) {
                        view.onFileItemList(true, fileList, "")
                    }

                    override fun onError(e: Throwable) {
                        // If the throwable has no message, toString turns the null into the text
                        // "null".
                        view.onFileItemList(false, null, e.message.toString())
                    }

                })
    }

    /**
     * Follows the same flow as loadQueryFile, but collects entries from every path in pathArray
     * through getMultiFileItemList.
     */
    fun loadQueryMultiFile(pathArray: Array<String>, onlyFile: Boolean = true) {
        Single.create<ArrayList<FileItem>> { e ->
            val multiFileItemList = FileItemUtils.getMultiFileItemList(pathArray, onlyFile)
            if (multiFileItemList != null) {
                multiFileItemList.sort()
                e.onSuccess(multiFileItemList)
            } else {
                e.onError(NullPointerException("list is null"))
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResourceSingleObserver<ArrayList<FileItem>>() {

                    override fun onSuccess(fileList: ArrayList<FileItem>) {
                        view.onFileItemList(true, fileList, "")
                    }

                    override fun onError(e: Throwable) {
                        view.onFileItemList(false, null, e.message.toString())
                    }

                })
    }

    /**
     * Follows the same flow again, using getWechatQQFileItemList over pathArray.
     */
    fun loadMoreQueryFile(pathArray: Array<String>, onlyFile: Boolean = true) {
        Single.create<ArrayList<FileItem>> { e ->
            val wechatQQFileItemList = FileItemUtils.getWechatQQFileItemList(pathArray, onlyFile)
            if (wechatQQFileItemList != null) {
                wechatQQFileItemList.sort()
                e.onSuccess(wechatQQFileItemList)
            } else {
                e.onError(NullPointerException("list is null"))
            }
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResourceSingleObserver<ArrayList<FileItem>>() {

                    override fun onSuccess(fileList: ArrayList<FileItem>) {
                        view.onFileItemList(true, fileList, "")
                    }

                    override fun onError(e: Throwable) {
                        view.onFileItemList(false, null, e.message.toString())
                    }

                })
    }

    /**
     * 通过名称模糊查询文件
     * @param name 文件名称
     */
    @Synchronized
    fun loadSearchFile(name: String, context: Context) {
        // @Synchronized holds the lock only while this Single is built and subscribed. The
        // MediaStore query itself runs afterwards on an IO thread.
        Single.create<ArrayList<FileItem>> { e ->
            var list = ArrayList<FileItem>()
            // An empty name skips the query and emits an empty list as a success.
            if (name.isNotEmpty()) {
                val contentResolver = context.contentResolver
                try {
                    // Asks the external files table only for rows whose path ends in .ppt or
                    // .pptx. A null cursor leaves the list empty.
                    contentResolver.query(MediaStore.Files.getContentUri("external"),
                            null,
                            "(_data LIKE '%.ppt' or _data LIKE '%.pptx')",
                            null,
                            null)?.run { use {
                        val colIndex = getColumnIndex(MediaStore.Files.FileColumns.DATA)
                        val nameIndex = getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                        while (moveToNext()) {
                            val filePath = getString(colIndex)
                            val fileName: String = getString(nameIndex)
                            // Matching is a case-sensitive substring test on the display name. For
                            // example, "plan" matches "Q3plan.pptx" but not "Plan.ppt".
                            if (fileName.isNotEmpty() && fileName.contains(name)) {
                                val item = FileItem(File(filePath), false)
                                list.add(item)
                            }
                        }
                        close()
                    } }
                } catch (e1: Exception) {
                    e.onError(e1)
                }
                e.onSuccess(list)
            } else {
                e.onSuccess(list)
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResourceSingleObserver<ArrayList<FileItem>>() {

                    override fun onSuccess(fileList: ArrayList<FileItem>) {
                        // This list is sorted here on the main thread, whereas the other methods
                        // sort on the IO thread.
                        fileList.sort()
                        view.onFileItemList(true, fileList, "")
                    }

                    override fun onError(e: Throwable) {
                        view.onFileItemList(false, null, e.message.toString())
                    }

                })
    }


}
