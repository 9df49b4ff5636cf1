package com.jalvetec.business.ibusiness

import com.jalvetec.business.core.IJalveTecBusiness
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.ResultData
import io.reactivex.Single

/**
 * Cloud materials of the user (uploaded pictures, videos, audio).
 */
interface ICloudMaterialBusiness : IJalveTecBusiness {

    fun loadCloudMaterial(mediaType: Int, pIndex: Int, fileType:Int?): Single<ResultData<List<MediaMaterial>>>
}
