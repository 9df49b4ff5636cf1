package com.jalvetec.laihuabase.constants

/**
 * @Description: 方向
 */
const val DIRECTION_RIGHT = "w"//右
/**
 * The letters are not the directions' English initials: right is w, left e, bottom n, top s.
 */
const val DIRECTION_LEFT = "e"//左
const val DIRECTION_BOTTOM = "n"//下
const val DIRECTION_TOP = "s"//上
