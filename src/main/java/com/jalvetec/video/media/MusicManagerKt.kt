/*
 * Answers whether a given material or local track is the current one in MusicManager and is in the
 * Playing or Prepare state. The Prepare checks let pause cancel a start that is still pending.
 */
@file:JvmName("MusicManagerKt")

package com.jalvetec.video.media

import com.jalvetec.business.creative.MusicData
import com.jalvetec.laihuabase.model.MediaMaterial

fun MediaMaterial.isPlaying() =
    this == MusicManager.playingMusic && MusicManager.mState == MusicManager.State.Playing

fun MediaMaterial.isPrepare() =
    this == MusicManager.playingMusic && MusicManager.mState == MusicManager.State.Prepare


fun MusicData.isPlaying() =
    this == MusicManager.playingLocalMusic && MusicManager.mState == MusicManager.State.Playing

fun MusicData.isPrepare() =
    this == MusicManager.playingLocalMusic && MusicManager.mState == MusicManager.State.Prepare
