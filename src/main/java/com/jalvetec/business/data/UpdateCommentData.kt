/*
 * Pairs a string id with an integer counter, compared by value.
 */
package com.jalvetec.business.data

data class UpdateCommentData(
    val id: String,
    val counter: Int
) {
}
