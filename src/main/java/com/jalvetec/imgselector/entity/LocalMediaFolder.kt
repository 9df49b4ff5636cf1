package com.jalvetec.imgselector.entity

/** A folder (bucket) of media; the picker's first folder holds everything. */
class LocalMediaFolder(
    var name: String = "",
    var path: String = ""
) {
    var firstImagePath: String = ""
    var images: MutableList<LocalMedia> = ArrayList()
    val imageNum: Int get() = images.size
    var isChecked = false
}
