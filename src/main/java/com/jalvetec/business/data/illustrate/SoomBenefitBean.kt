/*
 * Immutable data holder of ten Int fields, each required because none has a default value.
 */
package com.jalvetec.business.data.illustrate

data class SoomBenefitBean(
    val soomBeautiful: Int,
    val soomFilter: Int,
    val soomHandContrl: Int,
    val soomNoWatermark: Int,
    val soomPpt: Int,
    val soomUpdateWatermark: Int,
    val soomVideoRecording: Int,
    val soomVideoRecordingResolution: Int,
    val soomVirtualBg: Int,
    val soomWatermarkOpacity: Int
)
