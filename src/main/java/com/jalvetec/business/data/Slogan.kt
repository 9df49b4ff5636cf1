/*
 * Holds a slogan's description and colour, both as mutable strings.
 */
package com.jalvetec.business.data

data class Slogan(
	var description: String,
	var colour: String) {
}
