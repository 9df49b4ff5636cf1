/*
 * Describes a video source by path, cloud origin and mutable volume; Serializable.
 */
package com.jalvetec.laihuabase.render.util

import java.io.Serializable

data class VideoInfoModel(val path:String,
                          val isFromCloud:Boolean,
                          var volume: Float): Serializable
