/*
 * Wraps a single read-only string id; equality and hashCode compare that id.
 */
package com.jalvetec.business.data

data class ShareVideoIdData(
	val id:String
) {
}
