/*
 * Holds a button's description, link, style and id as mutable fields; it is Serializable so
 * instances can be passed as serialized objects.
 */
package com.jalvetec.business.data

import java.io.Serializable

data class LinkButtonData(
	var description: String,
	var link: String,
	var type: ButtonStyle,
	var id: Int
):Serializable {

}
