/*
 * Chooses a cloud-material endpoint by mediaType and returns its paged result through the common
 * transformer, scheduled with schedule().
 */
package com.jalvetec.business.material

import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.ICloudMaterialBusiness
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Single

class CloudMaterialBusiness : BaseBusiness(), ICloudMaterialBusiness {

    private val api: JalveTecApi.MediaMaterialApi = RetrofitMgr.commonRetrofit.create(JalveTecApi.MediaMaterialApi::class.java)

    override fun loadCloudMaterial(mediaType: Int, pIndex: Int, fileType:Int?): Single<ResultData<List<MediaMaterial>>> {
        // 0 is music, 1 is record, 2 is picture, 3 is video. Any other value falls back to picture
        // without a fileType.
        return when(mediaType) {
            0 -> api.loadCloudMusic(pIndex).compose(jalveTecApiTransformer()).schedule()
            1 -> api.loadCloudRecord(pIndex).compose(jalveTecApiTransformer()).schedule()
            // fileType is forwarded only for case 2, so it is ignored for every other mediaType.
            2 -> api.loadCloudPicture(pIndex, fileType = fileType).compose(jalveTecApiTransformer()).schedule()
            3 -> api.loadCloudVideo(pIndex).compose(jalveTecApiTransformer()).schedule()
            else -> api.loadCloudPicture(pIndex).compose(jalveTecApiTransformer()).schedule()
        }
    }

}
