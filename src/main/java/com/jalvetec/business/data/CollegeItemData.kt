package com.jalvetec.business.data

/**
 * One lesson in the college lists.
 */
class CollegeItemData(
    var id: String = "",
    var title: String = "",
    var thumbnailUrl: String? = null
)
