/*
 * Pairs a TemplateItemType with an untyped, nullable payload and a loading flag.
 */
package com.jalvetec.business.data

data class HomeTemplateWrappData(val type: TemplateItemType, var data: Any?,var isLoading: Boolean)
