/*
 * Holds one video's edit settings: size, bit rate (4,000,000 by default), sound, speed, watermark
 * and cut ranges, with defaults for everything except id and size.
 */
package com.jalvetec.laihuabase.render.util

import java.util.ArrayList

data class EditInfoModel(val videoId: String,
                         var width: Int,
                         var height: Int,
                         val bitRate: Int = 4 * 1000 * 1000,
                         var enableSound: Boolean = true,
                         var speed: Float = 1f,
                         var enableWaterMark: Boolean = true,
                         val cutRangeList:ArrayList<CutInfoModel> = arrayListOf())
