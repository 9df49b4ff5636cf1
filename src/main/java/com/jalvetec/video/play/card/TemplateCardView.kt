/*
 * Shows a template's details on a video-play card and handles what a viewer can do with it.
 * loadData fetches the detail by id. On success, showView stores the TemplateData in
 * mTemplateData, enables the click views that initLayout disabled, and fills in the labels. Every
 * getter and handler that reads mTemplateData therefore assumes one successful load. Clicks pass
 * through onClick to login checks, to the hosting ComVideoPlayActivity, or to network calls whose
 * disposables go to addDisposable. Using a template records a browse, loads and parses the
 * template JSON, and hands the result to SceneEntitySetMgr, while trackTemplate sends analytics
 * events built from the current data.
 */
package com.jalvetec.video.play.card

import android.content.Context
import android.graphics.Color
import android.view.View
import com.google.gson.GsonBuilder
import com.jalvetec.business.data.CodeData
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.UserInfo
import com.jalvetec.business.data.isBuyTemplate
import com.jalvetec.business.data.isCollection
import com.jalvetec.business.data.isFree
import com.jalvetec.business.data.template.TemplateUseBean
import com.jalvetec.business.data.toggleCollection
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.adapterTemplateFromiOS
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.EmptyData
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteConverter
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.R
import com.jalvetec.video.play.ComVideoPlayActivity
import com.jalvetec.xlog.JalvetecLogger
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.layout_video_card_template.view.*
import org.json.JSONObject
import java.io.Serializable
import java.util.UUID

class TemplateCardView(context: Context) : BaseCardView(context), View.OnClickListener {

    val api = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.TemplateApi::class.java)
    private val apiCommon = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CommonApi::class.java)
    /**
     * Set only by showView with non-null data. The getters below throw
     * UninitializedPropertyAccessException if they are called before a successful load, which is
     * why trackTemplate checks isInitialized first.
     */
    private lateinit var mTemplateData: TemplateData

    companion object {
        /**
         * Each code selects exactly one branch, and so one event name, in trackTemplate.
         */
        private const val TEMPLATE_USE_STATISTICAL = 1
        private const val TEMPLATE_BUY_STATISTICAL = 2
        private const val TEMPLATE_PLAY_STATISTICAL = 3
        private const val TEMPLATE_COLLECT_STATISTICAL = 4
        private const val TEMPLATE_DETAIL_STATISTICAL = 5
        private const val TEMPLATE_ID = "template_id"
    }

    /**
     * The cast runs on first access, so a card built with any other Context fails with
     * ClassCastException at that moment, not at construction.
     */
    private val activity: ComVideoPlayActivity by lazy {
        context as ComVideoPlayActivity
    }

    override fun getResId(): Int {
        return R.layout.layout_video_card_template
    }

    override fun initLayout() {
        tv_use_template.round(22f, Color.parseColor("#32A5FF"))
        tv_buy_template.round(22f, Color.WHITE, 1f, Color.parseColor("#32A5FF"))
        cl_open_vip.round(22f, Color.parseColor("#32A5FF"))
        // Every view starts disabled and is enabled only in showView, so taps before the detail
        // arrives are ignored.
        clickViews = arrayListOf(iv_share, iv_favorites_icon, tv_favorites_title, tv_share_title, cl_open_vip, tv_use_template, tv_buy_template)
        clickViews.forEach {
            it.isEnabled = false
            it.setOnClickListener(this)
        }
    }

    /**
     * The unlock row and the use button are shown as alternatives, never both.
     */
    private fun showUnlockLayout(isShow: Boolean) {
        ll_unlock.setVisible(isShow)
        tv_use_template.setVisible(!isShow)
    }

    /**
     * Only the free and bought cases touch the price views; any other template leaves them as they
     * are. showUnlockLayout(false) runs in every case, so the use button is visible after each
     * call.
     */
    private fun updatePrice(data: TemplateData) {
        when {
            data.isFree() -> {
                iv_vip_free.setVisible(false)
                iv_coin.setVisible(false)
                tv_price.setVisible(true)
                tv_price.text = "免费"
            }
            data.isBuyTemplate() -> {
                iv_vip_free.setVisible(false)
                iv_coin.setVisible(false)
                tv_price.setVisible(true)
                tv_price.text = "已解锁"
            }
        }
        showUnlockLayout(false)
    }

    /**
     * data must be the template id as a String; anything else fails the cast before a Completable
     * exists. Type 8 is also the value passed to the collect and browse-record calls.
     */
    override fun loadData(data: Serializable): Completable {
        val params = hashMapOf<String, Any>()
        params["type"] = 8
        params["id"] = data as String
        // The request starts only when the Completable is subscribed. It completes after the view
        // is filled, and errors when the result is not a success or the call fails.
        return Completable.create { emitter ->
            val disposable = api.loadTemplateDetail(params)
                    .schedule()
                    .subscribe({
                        if (it.isSuccess()) {
                            showView(it.data)
                            trackTemplate(TEMPLATE_DETAIL_STATISTICAL)
                            emitter.onComplete()
                        } else {
                            // showView(null) changes nothing, so earlier content stays and the
                            // views remain disabled.
                            showView(null)
                            emitter.onError(RuntimeException("返回非200"))
                        }
                    }, {
                        showView(null)
                        emitter.onError(it)
                    })
            addDisposable(disposable)
        }
    }

    internal fun showView(data: TemplateData?) {
        if (data != null) {
            // The loaded data is broadcast on RxBus under code 20881 before the views are updated.
            RxBus.getDefault().send(20881, data)
            clickViews.forEach { it.isEnabled = true }
            mTemplateData = data
            tv_title.text = data.title
            tv_tags.text = ViewUtils.getString(R.string.template_detail_des, data.getRandomTag(), data.getRandomCategory(), data.getTimeBorwser())
            tv_favorites_title.text = data.getTimeFavorite()
            iv_favorites_icon.isSelected = data.isCollection()
            updatePrice(data)
            // The label follows isSimpleTemplate, the same flag handlerUseTemplate uses to pick
            // template type 2 or 1.
            tv_use_template.text = if (data.isSimpleTemplate()) {
                ViewUtils.getString(R.string.template_use_simple)
            } else {
                ViewUtils.getString(R.string.template_use_copy)
            }
        }
    }

    override fun getVideoUrl(): String? {
        return mTemplateData.videoUrl.getRealUrl()
    }

    override fun getCoverUrl(): String? {
        return mTemplateData.thumbnailUrl.getRealUrl()
    }

    override fun getVideoId(): String? {
        return mTemplateData.id
    }

    override fun getUserInfo(): UserInfo? {
        return mTemplateData.userInfo
    }

    override fun getTitle(): String? {
        return mTemplateData.title
    }

    /**
     * A null view matches no branch but is still passed to the Sensors click tracking.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_use_template -> handlerUseTemplate()
            R.id.iv_favorites_icon, R.id.tv_favorites_title -> handlerFavorites()
            R.id.cl_open_vip -> handlerOpenVIP()
            R.id.iv_share, R.id.tv_share_title -> handlerShare()
            // Buying requires login. The buy event is tracked before the activity takes over.
            R.id.tv_buy_template -> {
                if (AccountUtils.hasLogined()) {
                    trackTemplate(TEMPLATE_BUY_STATISTICAL)
                    activity.goBuyTemplate(mTemplateData)
                } else {
                    activity.goLogin()
                }
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * Assigned in initLayout, and showView iterates it, so initLayout must run before any data is
     * shown.
     */
    lateinit var clickViews: ArrayList<View>

    /**
     * The login check comes first, and the use event is tracked before any request starts.
     */
    private fun handlerUseTemplate() {
        if (!AccountUtils.hasLogined()) {
            activity.goLogin()
            return
        }
        trackTemplate(TEMPLATE_USE_STATISTICAL)
        // template type 2 is a simple template, 1 a copy-edit template
        val templateType = if (mTemplateData.isSimpleTemplate()) 2 else 1
        // A null style id becomes 0 inside loadUseTemplateData.
        val disposable = loadUseTemplateData(mTemplateData.id, templateType, mTemplateData.templateStyle?.styleId)
                .schedule()
                .subscribe({
                    if (it.isSimple) {
                        it.needAddFont
                    }
                }, {
                    // This handles a failed JSON load or parse. A failed browse record never
                    // reaches here because that error is swallowed upstream.
                    it.printStackTrace()
                    ToastUtils.show("模板加载失败")
                })
        addDisposable(disposable)
    }

    private fun handlerOpenVIP() {
        if (AccountUtils.hasLogined()) {
            // The VIP event carries the template id under the template_id key.
            StatisHelper.trackEvent("useTemplateByPurchaseVip", TEMPLATE_ID, mTemplateData.id)
            activity.goOpenVIP()
        } else {
            ToastUtils.show(R.string.must_login)
            activity.goLogin()
        }
    }

    private fun handlerShare() {
        mTemplateData
    }

    private fun handlerFavorites() {
        if (AccountUtils.hasLogined()) {
            // The current collection state is passed as isCancel, so a collected template sends a
            // cancel request. The local state is toggled only after the server call succeeds, and
            // the toast and event then read the new state.
            val disposable = loadCollectTemplate(8, mTemplateData.id, mTemplateData.isCollection())
                    .schedule()
                    .subscribe({ _: ResultData<CodeData> ->
                        mTemplateData.toggleCollection()
                        tv_favorites_title.text = mTemplateData.getTimeFavorite()
                        iv_favorites_icon.isSelected = mTemplateData.isCollection()
                        trackTemplate(TEMPLATE_COLLECT_STATISTICAL)
                        // Both this toast and operation_type in trackTemplate choose their text by
                        // whether f is non-null after the toggle.
                        ToastUtils.show(if (mTemplateData.f != null) R.string.collect_success else R.string.cancel_collect_success)
                    }, { e ->
                        e.printStackTrace()
                    })
            addDisposable(disposable)
        } else {
            ToastUtils.show(R.string.must_login)
            activity.goLogin()
        }
    }

    fun handlerBuyCallback(isSuccess: Boolean) {
        if (isSuccess) {
            // On success, tt is cleared before the price refresh, and the flow goes straight into
            // using the template, including its login check.
            mTemplateData.tt = ""
            updatePrice(mTemplateData)
            handlerUseTemplate()
        } else {
            ToastUtils.show(R.string.template_cancel_buy)
        }
    }

    private fun loadCollectTemplate(type: Int, s: String?, isCancel: Boolean): Single<ResultData<CodeData>> {
        // For example, a collected template gives loadTemplateCollect(8, id, 1), and an
        // uncollected one gives (8, id, null). A null id is sent as an empty string.
        val int = if (isCancel) {
            1
        } else {
            null
        }
        return api.loadTemplateCollect(type, s.orEmpty(), int)
    }

    private fun loadRecordTemplateBrowser(templateId: String): Single<ResultData<EmptyData>> {
        return apiCommon.loadRecordBrowser(templateId, 8)
    }

    private fun loadUseTemplateData(templateId: String, templateType: Int, styleId: Int?): Single<TemplateUseBean> {
        // startTime is captured by the lambdas below and reset before each phase, so the three log
        // lines time the request, the parse and the preparation separately.
        var startTime = 0L
        return loadRecordTemplateBrowser(templateId)
                .observeOn(Schedulers.io())
                .doOnError {
                    startTime = System.currentTimeMillis()
                    api.loadTemplateDataJson(templateId)
                }
                .map { Unit }.onErrorReturnItem(Unit)
                .flatMap {
                    startTime = System.currentTimeMillis()
                    api.loadTemplateDataJson(templateId)
                }
                .observeOn(Schedulers.io())
                .flatMap {
                    val templateModel = it.data
                    JalvetecLogger.d("请求模板JSON耗时 = ${(System.currentTimeMillis() - startTime)}")
                    startTime = System.currentTimeMillis()
                    // The SpriteConverter is registered so that Sprite values in the template JSON
                    // go through the project's converter instead of Gson's default reflection.
                    val gson = GsonBuilder()
                            .registerTypeAdapter(Sprite::class.java, SpriteConverter())
                            .serializeSpecialFloatingPointValues()
                            .create()
                    // The response wraps the template as a JSON string in its data field, and that
                    // string is parsed into TemplateModel here.
                    val templates: TemplateModel = gson.fromJson(templateModel.data, TemplateModel::class.java)
                    adapterTemplateFromiOS(templates)
                    JalvetecLogger.d("解析模板Json耗时 = ${(System.currentTimeMillis() - startTime)}")
                    startTime = System.currentTimeMillis()
                    templates.prepareTemplate()
                    JalvetecLogger.d("预处理模板耗时 = ${(System.currentTimeMillis() - startTime)}")
                    // Copy templates (type 1) get editable sprites and enabled sound, while simple
                    // templates keep the settings they were parsed with.
                    if (templateType != 2) {
                        templates.setSpriteCanEdit()
                        templates.setSoundEnable()
                    }
                    val sStyleId = styleId ?: 0
                    // A fresh random UUID replaces the model id on each use, and the server
                    // templateId is passed to SceneEntitySetMgr separately.
                    templates.id = UUID.randomUUID().toString()
                    SceneEntitySetMgr.setTemplateData(templates, sStyleId, true, templateId, 0L, 0)
                    val isSimple = templateType == 2
                    // True only for simple templates with at least one replaceable image or video.
                    // For example, a simple template with 0 images and 2 videos gives true, and a
                    // copy template gives false whatever its counts.
                    val needCheckVipFont = isSimple && (SceneEntitySetMgr.calculateReplaceImageCount()!=0 || SceneEntitySetMgr.calculateReplaceVideoCount()!=0)
                    Single.just(TemplateUseBean(isSimple, needCheckVipFont))
                }
                .schedule()
    }

    /**
     * The play time reported by the base card is forwarded as a play event.
     */
    override fun trackPlayTime(playTime: Int) {
        trackTemplate(TEMPLATE_PLAY_STATISTICAL, playTime)
    }

    /**
     * Nothing is sent until data has loaded. playTime defaults to 0 and is read only by the play
     * branch.
     */
    private fun trackTemplate(templateStatistics: Int, playTime: Int = 0) {
        val json = JSONObject()
        if (this::mTemplateData.isInitialized) {
            when (templateStatistics) {
                TEMPLATE_USE_STATISTICAL -> {
                    json.put("template_id", mTemplateData.id)
                    json.put("source", activity.mSource)
                    StatisHelper.trackEvent("useTemplate", json)
                }
                TEMPLATE_BUY_STATISTICAL -> {
                    json.put("template_id", mTemplateData.id)
                    json.put("source", activity.mSource)
                    StatisHelper.trackEvent("templateBuyNow", json)
                }
                TEMPLATE_PLAY_STATISTICAL -> {
                    json.put("content_id", mTemplateData.id)
                    json.put("content_name", mTemplateData.title)
                    json.put("is_finish", activity.isPlayFinish)
                    // When playback has finished, the template's own duration is reported instead
                    // of the measured playTime.
                    json.put("play_duration", if (activity.isPlayFinish) mTemplateData.duration else playTime)
                    json.put("source", activity.mSource)
                    StatisHelper.trackEvent("videoPlay", json)
                }
                TEMPLATE_COLLECT_STATISTICAL -> {
                    json.put("template_id", mTemplateData.id)
                    json.put("collect_content", "模板")
                    json.put("content_name", mTemplateData.title)
                    json.put("module", "模板页")
                    json.put("operation_type", if (mTemplateData.f != null) "收藏" else "取消收藏")
                    StatisHelper.trackEvent("collectContent", json)
                }
                TEMPLATE_DETAIL_STATISTICAL -> {
                    json.put("template_id", mTemplateData.id)
                    json.put("source", activity.mSource)
                    StatisHelper.trackEvent("templateDetail", json)
                }
            }

        }

    }
}
