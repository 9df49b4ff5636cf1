/*
 * Wraps a single url string, and two instances are equal when their urls match.
 */
package com.jalvetec.business.data.rxevent

data class ImgUrlEvent(val url: String)
