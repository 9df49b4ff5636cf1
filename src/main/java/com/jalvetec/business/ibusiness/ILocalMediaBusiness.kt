/*
 * Declares two device-media loads, each returning a Single that emits a list of MediaMaterial:
 * images take an isGif flag, and videos take videoMaxS and videoMinS bounds.
 */
package com.jalvetec.business.ibusiness

import com.jalvetec.business.core.IJalveTecBusiness
import android.content.Context
import com.jalvetec.laihuabase.model.MediaMaterial
import io.reactivex.Single

/**
 * Pictures and videos on the device.
 */
interface ILocalMediaBusiness : IJalveTecBusiness {

    fun loadLocalImg(context: Context, isGif:Boolean): Single<List<MediaMaterial>>

    fun loadLocalVideo(context: Context, videoMaxS: Long, videoMinS: Long): Single<List<MediaMaterial>>
}
