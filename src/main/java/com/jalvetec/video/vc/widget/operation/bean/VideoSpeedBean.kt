/*
 * Carries a Float speed, 1f by default, as an IOperationData tagged CHANGE_SPEED.
 */
package com.jalvetec.video.vc.widget.operation.bean

import com.jalvetec.video.vc.widget.OperationTypeEnum
import com.jalvetec.video.vc.widget.listener.IOperationData

//速度
class VideoSpeedBean(var speed : Float = 1f): IOperationData {
    override fun getOperationType(): OperationTypeEnum {
        return OperationTypeEnum.CHANGE_SPEED
    }
}
