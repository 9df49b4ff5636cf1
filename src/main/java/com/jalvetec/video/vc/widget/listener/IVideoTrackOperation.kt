/*
 * Reports a cut as startPCT and endPCT together with an area value.
 */
package com.jalvetec.video.vc.widget.listener

interface IVideoTrackOperation {
    fun onVideoCutOperation(startPCT: Float, endPCT: Float, area: Int)
}
