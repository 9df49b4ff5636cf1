/*
 * Seven file kinds; UNKNOW is the last constant, with ordinal 6.
 */
package com.jalvetec.laihuabase.constants

/**
 * @Description: 文件类型
 */
enum class FileType {
    VIDEO, GIF, LOTTIE, IMAGE, SVG, AUDIO, UNKNOW
}
