/*
 * Enumerates the operation kinds that a VideoOperationBean can carry in its enum field.
 */
package com.jalvetec.video.vc.widget

enum class OperationTypeEnum{
    REVIEW,
    CUT,
    CHANGE_SPEED,
    VIDEO_FRAME_BG,
    VIDEO_VOLUME,
    CHANGE_COVER,
    PLAY_BACK,
    ADD_RECORD,
    ADD_MUSIC
}
