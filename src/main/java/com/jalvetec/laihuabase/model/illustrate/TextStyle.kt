/*
 * Immutable text appearance settings; only the background color may be null.
 */
package com.jalvetec.laihuabase.model.illustrate

data class TextStyle(
    val bgColor: TextColor?,
    val color:TextColor,
    val caseStyle:String,
    val padding:TextPadding,
    val lineGap:Int,
    val letterSpacing:Int,
    val fontName:String
) {
}
