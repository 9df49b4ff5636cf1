/*
 * Pairs an index id with the saved template data as a string.
 */
package com.jalvetec.business.data

data class TemplateJsonData(
        val id: String,//索引id
        val data: String//模板保存
)
