package com.jalvetec.laihuabase.model

import com.jalvetec.laihuabase.constants.ValueOf
import java.io.Serializable

/**
 * Text style of a text sprite or subtitle. fontTypeFace is the font file's url ("" = system
 * font), color a "#RRGGBB" string, fontSize in template pixels.
 */
data class Font(
    var fontTypeFace: String = "",
    var fontSize: Float = 37.5f, // ValueOf.Subtitle.DEFAULT_TEXT_SIZE, written out: that companion needs the app's resources
    var color: String = "#000000",
    var textAlign: String = ValueOf.Font.ALIGN_CENTER,
    var fontFamilyUrl: String? = null,
    var styleId: String? = null,
    var textStrokeColor: String? = null,
    var bgColor: String? = null
) : Serializable
