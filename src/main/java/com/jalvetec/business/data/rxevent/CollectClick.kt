/*
 * Pairs a TemplateData with an Int position, and the data class gives equality and hashCode over
 * both fields.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

data class CollectClick(val data: TemplateData, val pos: Int)
