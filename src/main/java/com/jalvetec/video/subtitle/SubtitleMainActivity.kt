package com.jalvetec.video.subtitle

const val SHOW_TYPE_MAIN        = 0
const val SHOW_TYPE_LOADING     = 1
/**
 * Request codes must stay distinct so activity results can be told apart.
 */
const val REQUEST_SUBTITLE_EDIT = 1
const val REQUEST_VIP_OPEN      = 2
//内部跳转历程，作为参数使用
const val VIEW_FROM_WORK = "view_from_work"
const val VIEW_FROM_CREATIVE = "view_from_creative"
