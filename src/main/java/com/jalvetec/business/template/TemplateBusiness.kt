package com.jalvetec.business.template

import com.google.gson.GsonBuilder
import com.jalvetec.business.data.CodeData
import com.jalvetec.business.data.HomeTemplateCategory
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.template.TemplateUseBean
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.ITemplateBusiness
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.adapterTemplateFromiOS
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.EmptyData
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteConverter
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

class TemplateBusiness: BaseBusiness(), ITemplateBusiness {

    private val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.TemplateApi::class.java)
    private val apiCommon = RetrofitMgr.commonRetrofit.create(JalveTecApi.CommonApi::class.java)
    /**
     * 加载模板类型
     * @param styleId 模板样式
     */
    override fun loadTemplateCategory(styleId: Int): Single<ResultData<MutableList<HomeTemplateCategory>>> =
        api.loadTemplateCategory(styleId)
            .compose(jalveTecApiTransformer())
            .schedule()


    /**
     * 加载模板
     * @param hashMap menu	是	string	menu_1列表页	菜单页
     * @param hashMap pageNo	是	int	1	页号
     * @param hashMap pageSize	是	int	10	分页大小
     * @param hashMap sort	否	int	1	排序 1默认 2热度 3最新
     * @param hashMap replace	否	string		edit |use
     * @param hashMap style	否	string		模板样式 1横屏 2竖屏
     * @param hashMap category	否	int		模板分类id
     * @param hashMap sceneCategory	否	int		场景分类id
     * @param hashMap spriteCategory	否	int		主体分类id
     * @param hashMap less	否	int		SDK版本
     */
    override fun loadTemplateList(hashMap: HashMap<String, Any>):
            Single<ResultData<ArrayList<TemplateData>>> =
        api.loadTemplateList(hashMap)
            .compose(jalveTecApiTransformer())
            .schedule()

    /**
     * 模板详情
     * @param id	模板id
     */
    override fun loadTemplateDetail(id: String): Single<ResultData<TemplateData>> {
        // 类型 8:模板
        val params = hashMapOf<String, Any>(
            "type" to 8,
            "id" to id
        )
        return api.loadTemplateDetail(params)
            .compose(jalveTecApiTransformer())
            .schedule()
    }

    /**
     * 我的模板列表
     * @param hashMap menu	是	string		菜单页
     * @param hashMap pageNo	是	int		页码
     * @param hashMap pageSize	是	int		页面大小
     * @param hashMap sort	是	int		排序
     * @param hashMap isPublish	否	int		是否作品用意
     */
    override fun loadMyTemplateList(hashMap: HashMap<String, Any>): Single<ResultData<ArrayList<TemplateData>>> =
        api.loadMyTemplateList(hashMap)
            .compose(jalveTecApiTransformer())
            .schedule()

    /**
     *使用模板
     */
    override fun loadUseTemplateData(
        id: String,
        templateType: Int,
        styleId: Int?
    ): Single<TemplateUseBean> {
        // Reset before each timed step and read by the log line that follows, so the three logged
        // durations measure separate stages.
        var startTime = 0L
        // The template JSON is requested after the browse record call completes, whether or not
        // it succeeds, because the request sits inside the flatMap that follows it.
        return loadRecordTemplateBrowser(id)
            .observeOn(Schedulers.io())
            .map { true }
            .onErrorReturn {
                startTime = System.currentTimeMillis()
                false
            }.flatMap {
                startTime = System.currentTimeMillis()
                api.loadTemplateDataJson(id)
                    .compose(jalveTecApiTransformer())
            }.observeOn(Schedulers.io())
            .flatMap {
                // Throws if the response carries no data, which fails the returned Single.
                val templateJsonData = it.data!!
                JalvetecLogger.d(TAG,
                    "请求模板JSON耗时 = ${(System.currentTimeMillis() - startTime)}"
                )
                startTime=System.currentTimeMillis()
                // Sprite entries are built through SpriteConverter rather than Gson's default
                // reflection.
                val model = GsonBuilder()
                    .registerTypeAdapter(Sprite::class.java, SpriteConverter())
                    .serializeSpecialFloatingPointValues()
                    .create()
                    .fromJson(templateJsonData.data, TemplateModel::class.java)
                // Runs on the freshly parsed model, before prepareTemplate and the edit flags
                // below.
                adapterTemplateFromiOS(model)
                JalvetecLogger.d(TAG, "解析模板Json耗时 = ${(System.currentTimeMillis() - startTime)}")
                startTime = System.currentTimeMillis()
                model.prepareTemplate()
                JalvetecLogger.d(TAG, "预处理模板耗时 = ${(System.currentTimeMillis() - startTime)}")
                // Type 2 keeps sprite edit and sound settings as parsed; every other type makes
                // sprites editable and enables sound.
                if (templateType != 2){
                    model.setSpriteCanEdit()
                    model.setSoundEnable()
                }

                // Each use gets a fresh random model id; the server template id is still passed
                // separately to setTemplateData.
                model.id = UUID.randomUUID().toString()
                SceneEntitySetMgr.setTemplateData(model,styleId ?: 0, true, id, 0L, 0)

                // Must follow setTemplateData, since the replace counts are read from the scene
                // data it installs. isReplaceTemplate is true only for type 2 with at least one
                // replaceable image or video.
                val canSave = (templateType == 2)
                val isReplaceTemplate = canSave && (SceneEntitySetMgr.calculateReplaceImageCount() != 0 ||
                        SceneEntitySetMgr.calculateReplaceVideoCount() != 0)
                Single.just(TemplateUseBean(canSave, isReplaceTemplate))
            }
            .schedule()
    }

    /**
     * 记录使用模板
     */
    override fun loadRecordTemplateBrowser(id: String): Single<ResultData<EmptyData>> =
        apiCommon.loadRecordBrowser(id, 8)
            .compose(jalveTecApiTransformer())
    /**
     * 收藏模板
     *
     */
    override fun loadCollectTemplate(type: Int, id: String, isCancel: Int?): Single<ResultData<CodeData>> =
        api.loadTemplateCollect(type, id, isCancel)
            .compose(jalveTecApiTransformer())
            .schedule()
}
