/*
 * Declares the template calls as RxJava Singles, most wrapping their data in ResultData.
 * loadUseTemplateData emits a TemplateUseBean directly.
 */
package com.jalvetec.business.ibusiness

import com.jalvetec.business.core.IJalveTecBusiness
import com.jalvetec.business.data.CodeData
import com.jalvetec.business.data.HomeTemplateCategory
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.template.TemplateUseBean
import com.jalvetec.laihuabase.model.EmptyData
import com.jalvetec.laihuabase.model.ResultData
import io.reactivex.Single
import java.util.ArrayList
import java.util.HashMap

/**
 * Templates: categories, lists, details, use, favorites.
 */
interface ITemplateBusiness : IJalveTecBusiness {

    fun loadTemplateCategory(styleId: Int): Single<ResultData<MutableList<HomeTemplateCategory>>>

    /**
     * Query filters travel in a raw HashMap<String, Any>, so key names and value types are not
     * checked at compile time; loadMyTemplateList takes the same shape.
     */
    fun loadTemplateList(hashMap: HashMap<String, Any>): Single<ResultData<ArrayList<TemplateData>>>

    fun loadTemplateDetail(id: String): Single<ResultData<TemplateData>>

    fun loadMyTemplateList(hashMap: HashMap<String, Any>): Single<ResultData<ArrayList<TemplateData>>>

    fun loadUseTemplateData(id: String, templateType: Int, styleId: Int?): Single<TemplateUseBean>

    fun loadRecordTemplateBrowser(id: String): Single<ResultData<EmptyData>>

    /**
     * isCancel is nullable, so a caller may pass null.
     */
    fun loadCollectTemplate(type: Int, id: String, isCancel: Int?): Single<ResultData<CodeData>>
}
