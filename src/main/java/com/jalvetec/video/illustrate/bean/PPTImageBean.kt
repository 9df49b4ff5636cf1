/*
 * Holds an image URL with a mutable checked flag, unchecked by default.
 */
package com.jalvetec.video.illustrate.bean

data class PPTImageBean(val url: String,
                        var isChecked: Boolean = false
)
