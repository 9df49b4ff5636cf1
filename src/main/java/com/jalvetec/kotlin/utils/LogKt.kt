/*
 * log takes no arguments and does nothing when called.
 */
package com.jalvetec.kotlin.utils

fun log() {
}
