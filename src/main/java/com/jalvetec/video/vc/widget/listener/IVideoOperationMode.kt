/*
 * Single callback that hands an operation payload to the implementer for a video operation mode.
 */
package com.jalvetec.video.vc.widget.listener

interface IVideoOperationMode {

    fun onVideoOperationMode(operationData: IOperationData)
}
