/*
 * Same fields as CollectClick but a separate data class, so an instance of one never equals an
 * instance of the other.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

data class CollectDouble(val data: TemplateData, val pos: Int)
