/*
 * Shows an upload-success toast each time a draft upload result is emitted, without reading the
 * result.
 */
package com.jalvetec.video.creation

import androidx.lifecycle.Observer
import com.jalvetec.business.data.DraftUploadData
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.video.R

object UploadSuccessObserver : Observer<DraftUploadData> {
    override fun onChanged(draftResult: DraftUploadData) {
        ToastUtils.show(R.string.upload_success)
    }
}
