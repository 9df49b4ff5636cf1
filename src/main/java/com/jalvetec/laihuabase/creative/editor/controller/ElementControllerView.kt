package com.jalvetec.laihuabase.creative.editor.controller

private const val DOUBLE_TAP_TIMEOUT: Long = 300
private const val DOUBLE_TAP_MIN_TIME = 40

const val STATE_IDLE = 0
const val STATE_EDIT = 1

/**
 * Action codes run from 0 to 9, with no gaps and no repeats.
 */
const val ACTION_IDLE = 0
const val ACTION_SELECTED_ELEMENT = 1//选中元素
const val ACTION_TRAN_ELEMENT = 2//移动元素
const val ACTION_SCALE_ELEMENT = 3//缩放元素
const val ACTION_SCALE_TEXT_ELEMENT = 4
const val ACTION_ROTATE_ELEMENT = 5//旋转元素
const val ACTION_SCALE_CANVAS = 6//缩放画布
const val ACTION_TRAN_CANVAS = 7//移动画布
const val ACTION_MULTIPLE_FINGER_SCALE_ELEMENT = 8
const val ACTION_MULTIPLE_FINGER_ROTATE_ELEMENT = 9

const val MODE_SIMPLE = 0//简单
const val MODE_SENIOR = 1//高级
/**
 * Mode values are 0, 1 and 3; 2 is not assigned here.
 */
const val MODE_TEAM_DRAFT = 3//团队草稿
