package com.jalvetec.business.data

/**
 * Kind of a row in the home template list; HomeTemplateWrappData.data holds the matching payload.
 */
enum class TemplateItemType {
    BANNER,
    CATEGORY,
    TEMPLATE
}
