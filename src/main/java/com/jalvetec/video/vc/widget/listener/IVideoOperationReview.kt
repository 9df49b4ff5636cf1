/*
 * Preview callbacks for video edits, one per bean type: music, recording, volume, speed, frame
 * background and cut. AddMusicLayout calls the music method whenever the slider volume or the
 * chosen track changes, passing its one shared bean each time.
 */
package com.jalvetec.video.vc.widget.listener

import com.jalvetec.video.vc.widget.operation.bean.FrameBgBean
import com.jalvetec.video.vc.widget.operation.bean.VideoCutBean
import com.jalvetec.video.vc.widget.operation.bean.VideoMusicBean
import com.jalvetec.video.vc.widget.operation.bean.VideoRecordBean
import com.jalvetec.video.vc.widget.operation.bean.VideoSpeedBean
import com.jalvetec.video.vc.widget.operation.bean.VideoVolumeBean

interface IVideoOperationReview {

    fun onReviewVideoMusic(videoMusicBean: VideoMusicBean)

    fun onReviewVideoRecord(videoRecordBean: VideoRecordBean)

    fun onReviewVideoVolume(videoVolumeBean: VideoVolumeBean)

    fun onReviewVideoSpeed(videoSpeedBean: VideoSpeedBean)

    fun onReviewFrameBg(frameBgBean: FrameBgBean)

    fun onReviewVideoCut(videoCutBean: VideoCutBean)
}
