/*
 * Immutable record of one draft: its id, type, title, timestamp, total resource size and resource
 * strings.
 */
package com.jalvetec.video.creation.bean

data class DraftResourceBean(
    val id: String, //草稿id
    val draftType: Int,
    val title: String,
    val date: Long,
    val resourceSize: Long,
    val resourceList: List<String>
)
