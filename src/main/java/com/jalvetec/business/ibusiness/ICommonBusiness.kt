package com.jalvetec.business.ibusiness

import com.jalvetec.business.core.IJalveTecBusiness
import com.jalvetec.business.data.BannerData
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.upgrade.UpdateInfoEntity
import io.reactivex.Single

/**
 * requestConfigInfo takes a numeric type that selects which configuration is returned.
 * requestBanner returns every category when given 0.
 */
interface ICommonBusiness: IJalveTecBusiness {
    /**
     * 获取配置信息
     * 1:标签配置 2:所属行业 3:标签类型 4:标签推荐配置 5:模板筛选 6:模板收藏筛选 7:数字人模型
     */
    fun requestConfigInfo(type: Int): Single<ResultData<Any>>

    /**
     * 版本更新
     * @return UpdateInfoEntity
     */
    fun requestUpgradeVersion(): Single<ResultData<UpdateInfoEntity>>

    /**
     * 首页轮播
     *  category id传0获取全部
     *  @return BannerData
     *  1:PC首页 2:移动首页 3:编辑器右侧
     */
    fun requestBanner(category: Int): Single<ResultData<List<BannerData>>>

}
