/*
 * Data holder for a template record, in which only sourcePath can be reassigned.
 */
package com.jalvetec.business.data.illustrate

data class IllustrateTemplateDataBean(
    val data: String,
    val id: String,
    val payType: Int,
    val tt: Any,
    val updateTime: Long?,
    var sourcePath: String
    )
