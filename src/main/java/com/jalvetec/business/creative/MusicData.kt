/*
 * Plain value holder for one music track; isSelect and album are the only mutable fields.
 */
package com.jalvetec.business.creative

data class MusicData(val id: String?,val title: String, val singerName: String?, val path: String, //文件路径
                     val duration: Long, var isSelect: Boolean = false, var album: String? = null)
