/*
 * Carries one playback flag, true by default, as an IOperationData tagged PLAY_BACK.
 */
package com.jalvetec.video.vc.widget.operation.bean

import com.jalvetec.video.vc.widget.OperationTypeEnum
import com.jalvetec.video.vc.widget.listener.IOperationData

class PlayBackBean(var voicePlayBack: Boolean = true): IOperationData {
    override fun getOperationType(): OperationTypeEnum {
        return OperationTypeEnum.PLAY_BACK
    }
}
