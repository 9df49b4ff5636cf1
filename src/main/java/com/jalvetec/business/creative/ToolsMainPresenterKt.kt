@file:JvmName("ToolsMainPresenterKt")

package com.jalvetec.business.creative

/**
 * Tool ids run 1 to 14 with no gaps or repeats; new ids must stay unique.
 */
const val ID_HOT_TEMPLATE_CENT = 1     //编辑样式
const val ID_HOT_PPT = 2               //制作PPT
const val ID_HOT_SIMPLE = 3            //简洁模式
const val ID_HOT_TTS = 4               //文字转语音

/**
 * Ids from 5 onward belong to the MEDIA group, 1 to 4 to HOT.
 */
const val ID_MEDIA_MUSIC = 5           //本地音乐
const val ID_MEDIA_RECORD = 6          //录制

const val ID_MEDIA_CUT = 7             //裁剪
const val ID_MEDIA_SPLICE = 8          //拼接
const val ID_MEDIA_SPEED = 9           //倍速
const val ID_MEDIA_RATIO = 10          //画面比例
const val ID_MEDIA_COVER = 11          //视频封面
const val ID_MEDIA_REVERSED = 12       //倒放
const val ID_MEDIA_DETACH = 13         //分离音频
const val ID_MEDIA_ILLUSTRATE = 14     //配图片
