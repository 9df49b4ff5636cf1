package com.jalvetec.cameraCore

/** Device models (lower case Build.MODEL) whose Camera2 support is unusable: they use Camera1. */
object Camera2BlackList {
    @JvmField
    val CAM2_BLACK_LIST: List<String> = listOf()
}
