/*
 * Declares the illustrate-template requests: categories, a list filtered by a free-form map, a
 * detail bean by id, and a download-and-unzip step.
 */
package com.jalvetec.business.illusrate

import com.jalvetec.business.data.HomeTemplateCategory
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.illustrate.IllustrateTemplateDataBean
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.illustrate.IllustrateTemplateModel

import io.reactivex.Single

import java.util.ArrayList
import java.util.HashMap

interface IIllustrateTemplateBusiness {

    fun loadIllustrateTemplateCategory(styleId: Int = 49): Single<ResultData<List<HomeTemplateCategory>>>

    fun loadIllustrateTemplateList(hashMap: HashMap<String, Any>): Single<ResultData<ArrayList<TemplateData>>>

    /**
     * The IllustrateTemplateDataBean emitted here is the exact argument type of
     * loadIllustrateTemplateDownloadAndUnzip, so a detail result feeds that step directly.
     */
    fun loadIllustrateTemplateDetail(id: String): Single<ResultData<IllustrateTemplateDataBean>>

    fun loadIllustrateTemplateDownloadAndUnzip(bean: IllustrateTemplateDataBean): Single<ResultData<IllustrateTemplateModel>>
}
