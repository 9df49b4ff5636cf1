/*
 * Type codes for home list entries, and a bean that carries one of them.
 */
package com.jalvetec.business.home

const val HOME_TYPE_BANNER = 1
const val HOME_TYPE_CREATE = 2
const val HOME_TYPE_WONDERFUL_CASE = 3
const val HOME_TYPE_NO_MORE = 4
const val HOME_TYPE_USE_SKILL = 5

data class HomeWrapBean(val type:Int)
