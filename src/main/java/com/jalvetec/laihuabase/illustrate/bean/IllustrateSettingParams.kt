/*
 * Declares integer codes for watermark corners, animation play modes, front or rear lens and four
 * layout modes, grouped by their comments.
 */
package com.jalvetec.laihuabase.illustrate.bean

//水印位置
const val WATERMARK_POSITION_LEFT_TOP = 0
/**
 * IllustrateSettingBean uses this value as the default waterMarkPos, both in its constructor and
 * in reset.
 */
const val WATERMARK_POSITION_RIGHT_TOP = 1
const val WATERMARK_POSITION_RIGHT_BOTTOM = 2
const val WATERMARK_POSITION_LEFT_BOTTOM = 3


//动画播放模式
const val ANIMATION_PLAY_CYCLE = 1
const val ANIMATION_PLAY_TOP = 2
const val ANIMATION_PLAY_AUTO = 3

//相机位置:前置
const val LENS_FRONT = 1
//相机位置:后置
const val LENS_REAR = 2

const val PM_FULL_CAMERA = 1 //全屏相机
const val PM_FULL_CAMERA_IMG_TEXT = 2 //全屏相机图文
const val PM_SMALL_CAMERA_IMG_TEXT = 3 //小相机图文
const val PM_IMG_TEXT = 4 //全屏图文
