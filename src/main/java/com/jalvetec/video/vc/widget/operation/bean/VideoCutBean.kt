/*
 * Carries cut parameters for a CUT operation: float start and end fields, an Int area, and shared
 * constants in the companion.
 */
package com.jalvetec.video.vc.widget.operation.bean

import com.jalvetec.video.vc.widget.OperationTypeEnum
import com.jalvetec.video.vc.widget.listener.IOperationData

class VideoCutBean(var startPCT: Float, var endPCT: Float, var area: Int) : IOperationData {

    companion object {
        const val MIDDLE = 1
        const val BOTH_SIDES = 2
        const val TIME_INTERVAL = 1400
    }
    override fun getOperationType(): OperationTypeEnum {
        return OperationTypeEnum.CUT
    }
}
