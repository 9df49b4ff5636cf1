/*
 * Immutable event payload pairing a URL list string with a PPT name.
 */
package com.jalvetec.video.illustrate.bean

data class PPT2ImgEventBean(val urlListString: String, val pptName: String)
