/*
 * Immutable value pairing a source typeId with a display name and resource id.
 */
package com.jalvetec.video.creation.file.entity

data class FileTypeBean(val typeId: Int,val name:String,val resId: Int)
