/*
 * Pairs an Int type with a path string, and equality compares both values.
 */
package com.jalvetec.business.data.rxevent

data class TeamResourceEvent(val type: Int, val path: String)
