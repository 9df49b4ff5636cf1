package com.jalvetec.laihuabase.rxbus2.event

/**
 *   @desc 作品渲染结束
 */
class RenderStopEvent(
        var isStop: Boolean = false
)
