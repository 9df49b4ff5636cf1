/*
 * Lists the direct children of one or several directories as FileItem entries. Non-hidden
 * subdirectories are included unless onlyFile is set, and non-hidden files are kept only when
 * isPPT accepts their name. All three functions return null rather than an empty list when nothing
 * qualifies. The multi-path versions merge the entries of every path into one list, in the order
 * of pathArray.
 */
package com.jalvetec.laihuabase.utils

import com.jalvetec.laihuabase.model.FileItem
import java.io.File

object FileItemUtils {

    fun getFileItemList(path: String?, onlyFile: Boolean = false): ArrayList<FileItem>? {
        // A null or empty path gives null, the same result as a directory with no matches.
        if (path.isNullOrEmpty())
            return null
        val resultList: ArrayList<FileItem>? = null
        val folderList: ArrayList<FileItem> = ArrayList()

        val parentFile: File = File(path)
        if (parentFile.isDirectory) {
            // list() returns null for an unreadable directory, which is treated here as having no
            // children.
            for (value in parentFile.list() ?: emptyArray()) {
                val subFile: File = File(parentFile, value)
                if (subFile.isDirectory) {
                    if(!onlyFile && !subFile.isHidden)
                        folderList.add(FileItem(subFile, true))
                } else {
                    if (!subFile.isHidden && isPPT(subFile))
                        folderList.add(FileItem(subFile, false))
                }
            }
        }

        // resultList is always null, so an empty scan yields null, never an empty list.
        return if (folderList.count() > 0) {
            folderList
        } else {
            resultList
        }
    }

    /**
     * Unlike the single-path version, onlyFile defaults to true here, so folders are skipped
     * unless the caller passes false.
     */
    fun getMultiFileItemList(pathArray: Array<String>, onlyFile: Boolean = true): ArrayList<FileItem>? {
        if (pathArray.isEmpty())
            return null
        val resultList: ArrayList<FileItem>? = null
        val folderList: ArrayList<FileItem> = ArrayList()

        for (path in pathArray) {
            val parentFile: File = File(path)
            if (parentFile.isDirectory) {
                for (value in parentFile.list() ?: emptyArray()) {
                    val subFile: File = File(parentFile, value)
                    if (subFile.isDirectory) {
                        if (!onlyFile && !subFile.isHidden)
                            folderList.add(FileItem(subFile, true))
                    } else {
                        if (!subFile.isHidden && isPPT(subFile))
                            folderList.add(FileItem(subFile, false))
                    }
                }
            }
        }

        return if (folderList.count() > 0) {
            folderList
        } else {
            resultList
        }
    }


    /**
     * Tags each file by the position of its source path: index 2 gets 来自QQ and every other index
     * gets 来自微信. For example, with four paths only files from the third path are tagged QQ.
     */
    fun getWechatQQFileItemList(pathArray: Array<String>, onlyFile: Boolean = true): ArrayList<FileItem>? {
        if (pathArray.isEmpty())
            return null
        val resultList: ArrayList<FileItem>? = null
        val folderList: ArrayList<FileItem> = ArrayList()

        // 第3个路径为QQ目录，其余为微信目录
        var index = 0
        for (path in pathArray) {
            val parentFile: File = File(path)
            if (parentFile.isDirectory) {
                for (value in parentFile.list() ?: emptyArray()) {
                    val subFile: File = File(parentFile, value)
                    if (subFile.isDirectory) {
                        if (!onlyFile && !subFile.isHidden)
                            folderList.add(FileItem(subFile, true))
                    } else {
                        if (!subFile.isHidden && isPPT(subFile))
                            folderList.add(FileItem(subFile, false, from = if(index==2) "来自QQ" else "来自微信"))
                    }
                }
            }
            // The index advances even for paths that aren't directories, so the tag stays tied to
            // the position in pathArray.
            index +=1
        }

        return if (folderList.count() > 0) {
            folderList
        } else {
            resultList
        }
    }

    /**
     * The suffix match is case-sensitive, so report.PPTX and .ppt files are excluded.
     */
    private fun isPPT(file: File) = file.name.endsWith(".pptx")
}
