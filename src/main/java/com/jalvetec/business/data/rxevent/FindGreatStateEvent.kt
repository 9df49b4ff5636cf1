/*
 * Data class wrapping one TemplateData, with equality and hashCode taken from that single field.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

data class FindGreatStateEvent(val data:TemplateData)
