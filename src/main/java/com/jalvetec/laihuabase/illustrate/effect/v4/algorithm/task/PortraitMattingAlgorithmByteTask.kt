package com.jalvetec.laihuabase.illustrate.effect.v4.algorithm.task

/** The portrait matting (virtual background) algorithm of the effect engine. */
object PortraitMattingAlgorithmByteTask {
    const val PORTRAIT_MATTING = "portrait_matting"
}
