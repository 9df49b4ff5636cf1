/*
 * Carries a mutable Int volume tagged VIDEO_VOLUME; VideoVolumeLayout caps it at 200 and
 * overwrites it on slider release.
 */
package com.jalvetec.video.vc.widget.operation.bean

import com.jalvetec.video.vc.widget.OperationTypeEnum
import com.jalvetec.video.vc.widget.listener.IOperationData

class VideoVolumeBean(var volume: Int) : IOperationData {
    override fun getOperationType(): OperationTypeEnum {
        return OperationTypeEnum.VIDEO_VOLUME
    }
}
