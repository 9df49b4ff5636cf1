/*
 * Carries frame background settings tagged VIDEO_FRAME_BG: an Int pair, a tiled style defaulting
 * to FIT_XY, a hex colour defaulting to black and an optional origin pair.
 */
package com.jalvetec.video.vc.widget.operation.bean

import com.jalvetec.video.vc.widget.OperationTypeEnum
import com.jalvetec.video.vc.widget.listener.IOperationData

class FrameBgBean(var pair: Pair<Int, Int>, var tiledStyle: Int = FIT_XY, var bgColor: String = "#000000",
                  var originPair: Pair<Int, Int>? = null): IOperationData {

    /**
     * The two tiledStyle values defined here.
     */
    companion object {
        const val FIT_XY = 1
        const val EDGE_ALIGNMENT = 2
    }

    override fun getOperationType(): OperationTypeEnum {
        return OperationTypeEnum.VIDEO_FRAME_BG
    }

}
