/*
 * Value holding a url, an Int fileType and a resourceId that may be null, and equality compares
 * all three.
 */
package com.jalvetec.business.data.rxevent

data class BgUrlEvent(val url: String, val fileType: Int, val resourceId: String?)
