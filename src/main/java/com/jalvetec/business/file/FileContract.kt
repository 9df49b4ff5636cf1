/*
 * Declares the view callback through which file lists, or a failure message, are delivered.
 */
package com.jalvetec.business.file

import com.jalvetec.laihuabase.model.FileItem
import com.jalvetec.laihuabase.mvp.IBaseView

interface FileContract {

    interface IFileView : IBaseView {

        fun onFileItemList(isSuccess: Boolean, fileList: ArrayList<FileItem>?, msg: String)

    }
}
