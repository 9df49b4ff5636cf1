package com.jalvetec.laihuabase.model

import com.jalvetec.laihuabase.constants.ValueOf
import java.io.Serializable

/**
 * What fills a photo frame: an image or video (fileType) at url, its size, rotation and offset
 * inside the frame.
 */
data class FillContent(
    var url: String,
    var fileType: Int = ValueOf.ElementFileType.IMAGE_IMAGE.type,
    var width: Float = 0f,
    var height: Float = 0f,
    var rotation: Float = 0f,
    var offsetX: Float = 0f,
    var offsetY: Float = 0f,
    var isMute: Boolean = false,
    var duration: Float = 0f, //ms, for a video
    var resourceId: String? = null
) : Serializable

fun isVideo(fillContent: FillContent?): Boolean =
    fillContent != null && fillContent.fileType == ValueOf.ElementFileType.VIDEO.type

/** True when the subtitle has lines to show. */
fun Subtitle?.hasSubtitle(): Boolean = this != null && contents.isNotEmpty()

/** Seconds (e.g. 1.5f) to milliseconds. */
fun transformDurationToLong(duration: Float): Long = (duration * 1000).toLong()

/** Length of one play of a stay animation in ms. */
fun transformDurationToLong(stayAnim: StayAnim): Long = transformDurationToLong(stayAnim.duration)

/** Length of a path animation in ms. */
fun transformDurationToLong(graphs: AnimationGraphs): Long = transformDurationToLong(graphs.duration)
