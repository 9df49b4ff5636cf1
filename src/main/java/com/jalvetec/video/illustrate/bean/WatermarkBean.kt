/*
 * Holds a nullable image URL with mutable selection and add flags.
 */
package com.jalvetec.video.illustrate.bean

data class WatermarkBean(var url: String?, var isSelected: Boolean, var isAdd: Boolean = false)
