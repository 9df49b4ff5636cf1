/*
 * Carries a recording URL and Long start and end times, all empty or zero by default, tagged
 * ADD_RECORD.
 */
package com.jalvetec.video.vc.widget.operation.bean

import com.jalvetec.video.vc.widget.OperationTypeEnum
import com.jalvetec.video.vc.widget.listener.IOperationData

class VideoRecordBean(
    var recordUrl: String = "",
    var startTime: Long = 0,
    var endTime: Long = 0L
) : IOperationData {
    override fun getOperationType(): OperationTypeEnum {
        return OperationTypeEnum.ADD_RECORD
    }
}
