/*
 * Top-level constants for file sources: three PPT source codes, plus absolute folder paths made by
 * appending fixed subfolders to the external storage root. They cover chat-app receive folders,
 * browser download folders and the device Download folder.
 */
package com.jalvetec.video.creation.file.entity

import android.os.Environment

/**
 * Source filter codes: 0 selects every source, and 1 and 2 each select a single chat app.
 */
const val PPT_PATH_ALL = 0 //所有格式ppt
const val PPT_PATH_WX = 1 //微信
const val PPT_PATH_QQ = 2 //QQ


//手机默认存储路径
var PHONE_PATH: String = Environment.getExternalStorageDirectory().absolutePath
/**
 * Each val below is computed once, on first access to this file's class, from the storage root at
 * that moment; only PHONE_PATH is a var and can be reassigned.
 */
val Wechat_PATH =
    Environment.getExternalStorageDirectory().absolutePath + "/tencent/MicroMsg/Download"//微信

/**
 * Same app as Wechat_PATH but under the app-specific Android/data tree, so the two folders stay
 * separate constants.
 */
val Wechat_NEW_PATH =
    Environment.getExternalStorageDirectory().absolutePath + "/Android/data/com.tencent.mm/MicroMsg/Download"//微信

val QQ_PATH =
    Environment.getExternalStorageDirectory().absolutePath + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv"//QQ

val QQ_PATH_2 =
    Environment.getExternalStorageDirectory().absolutePath + "/tencent/QQfile_recv"//QQ

val TIM_PATH =
    Environment.getExternalStorageDirectory().absolutePath + "/tencent/TIMfile_recv"  //TIM

val SYSTEM_BROW_PATH =
    Environment.getExternalStorageDirectory().absolutePath + "/Browser" //系统浏览器下载

val PHONE_DOWNLOAD =
    Environment.getExternalStorageDirectory().absolutePath + "/Download" //手机根目录下载文件夹

val UC_DOWNLOAD =
    Environment.getExternalStorageDirectory().absolutePath + "/UCDownloads" //UC浏览器下载文件夹

val QQ_BROW_DOWNLOAD =
    Environment.getExternalStorageDirectory().absolutePath + "/QQBrowser" //QQ浏览器文件夹

val BAIDU_BROW_DOWNLOAD =
    Environment.getExternalStorageDirectory().absolutePath + "/BaiDuBrowser" //百度浏览器文件夹
