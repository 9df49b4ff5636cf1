/*
 * Carries a cover image path as an IOperationData tagged CHANGE_COVER.
 */
package com.jalvetec.video.vc.widget.operation.bean

import com.jalvetec.video.vc.widget.OperationTypeEnum
import com.jalvetec.video.vc.widget.listener.IOperationData

class ChangeCoverBean(var imgPath: String): IOperationData {
    override fun getOperationType(): OperationTypeEnum {
        return OperationTypeEnum.CHANGE_COVER
    }
}
