/*
 * Upload-manager callback for non-null export data; it ignores the data entirely.
 */
package com.jalvetec.video.subtitle

import com.jalvetec.video.creation.PublishUploadMgr

internal object SubtitleMainActivityInitUploadManger2: Function1<PublishUploadMgr.ExportData, Unit> {
    override fun invoke(data: PublishUploadMgr.ExportData) {
        //do nothing
    }
}
