/*
 * Callback contract for toggling, saving and deleting a recording, and for cutting a video area.
 */
package com.jalvetec.video.vc.widget.listener

interface IChildLayoutOperationListener {
    fun onRecordOperation(record: Boolean) // 录制状态

    fun onRecordSave()

    fun onRecordDelete()

    fun onCutVideoArea(area: Int)
}
