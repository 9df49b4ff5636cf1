/*
 * Wraps a single string id; equality and hashCode compare that id.
 */
package com.jalvetec.business.data

data class PublishData(
	val id:String
) {
}
