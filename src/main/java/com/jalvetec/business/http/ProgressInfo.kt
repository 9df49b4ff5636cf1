/*
 * Holds a transfer's progress as bytes read and total bytes.
 */
package com.jalvetec.business.http

data class ProgressInfo(val readBytes: Long, val total: Long)
