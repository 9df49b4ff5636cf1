/*
 * Describes one operation entry with a label, a resource id, its kind and an optional, mutable
 * value.
 */
package com.jalvetec.video.vc.widget

class VideoOperationBean(
        val name: String,
        val resId: Int,
        val enum: OperationTypeEnum,
        var value: String? = null
)
