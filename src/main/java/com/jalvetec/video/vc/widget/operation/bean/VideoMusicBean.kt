/*
 * Carries music settings tagged ADD_MUSIC; only musicName may be null, volume defaults to 100 and
 * both times to 0.
 */
package com.jalvetec.video.vc.widget.operation.bean

import com.jalvetec.video.vc.widget.OperationTypeEnum
import com.jalvetec.video.vc.widget.listener.IOperationData

class VideoMusicBean(
    var musicName: String? = "",
    var musicUrl: String = "",
    var volume: Int = 100,
    var startTime: Long = 0,
    var endTime: Long = 0
) : IOperationData {
    override fun getOperationType(): OperationTypeEnum {
        return OperationTypeEnum.ADD_MUSIC
    }
}
