/*
 * Declares three device-audio loads that take a Context and emit plain lists, and one paged server
 * load whose mutable list arrives wrapped in ResultData.
 */
package com.jalvetec.business.ibusiness

import com.jalvetec.business.core.IJalveTecBusiness
import android.content.Context
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.ResultData
import io.reactivex.Single

/**
 * Audio on the device and shared audio from the server.
 */
interface IMusicBusiness : IJalveTecBusiness {

    fun loadLocalAudio(context: Context): Single<List<MediaMaterial>>

    fun loadLocalRecord(context: Context): Single<List<MediaMaterial>>

    fun loadLocalMusic(context: Context): Single<List<MediaMaterial>>

    fun loadShareAudio(pageIndex: Int, musicType: Int): Single<ResultData<MutableList<MediaMaterial>>>
}
