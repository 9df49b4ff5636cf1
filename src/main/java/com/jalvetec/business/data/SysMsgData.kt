/*
 * System message record whose display text falls back between two content fields.
 */
package com.jalvetec.business.data

data class SysMsgData(
        var androidContent: String?,
        var androidTitle: String?,
        var createTime: Long,
        var action: String?,
        var content: String?
) {
    /**
     * Uses content unless it is null or blank, then androidContent, or an empty string if that is
     * null.
     */
    fun getValidContent(): String =
            if (content.isNullOrBlank()) androidContent ?: "" else content!!
}
