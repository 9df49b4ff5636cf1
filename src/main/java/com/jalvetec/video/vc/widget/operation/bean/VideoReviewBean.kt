/*
 * Holds no data; it only reports the REVIEW operation type.
 */
package com.jalvetec.video.vc.widget.operation.bean

import com.jalvetec.video.vc.widget.OperationTypeEnum
import com.jalvetec.video.vc.widget.listener.IOperationData

class VideoReviewBean : IOperationData {
    override fun getOperationType(): OperationTypeEnum {
        return OperationTypeEnum.REVIEW
    }
}
