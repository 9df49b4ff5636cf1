/*
 * Declares the app's HTTP calls as Retrofit service interfaces. The outer interface holds three
 * raw downloads by absolute URL, and each nested interface groups endpoints for one area, such as
 * uploads, lessons, materials, drafts, payments and accounts. Retrofit builds each request from
 * the annotations: @Query and @QueryMap go into the URL, @Field and @FieldMap into a form body,
 * @Part into a multipart body, and @Path is substituted into the path. The return type picks the
 * call adapter. Call needs no adapter, Observable and Single need the RxJava 2 adapter, and
 * DataBuilder needs the project's own adapter, so the Retrofit instance must register all three.
 * Many paths are declared several times with different adapters or response types, and some flows
 * span several calls, such as chunked uploads followed by a merge, or caption slices tied together
 * by a task id.
 */
package com.jalvetec.business.http

import com.jalvetec.business.data.BannerData
import com.jalvetec.business.data.ButtonData
import com.jalvetec.business.data.CodeData
import com.jalvetec.business.data.CollegeHomeData
import com.jalvetec.business.data.CollegeItemData
import com.jalvetec.business.data.CommentItemData
import com.jalvetec.business.data.CompetitionData
import com.jalvetec.business.data.CompetitionInfo
import com.jalvetec.business.data.DraftData
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.DraftUploadData
import com.jalvetec.business.data.ElementNumData
import com.jalvetec.business.data.FontData
import com.jalvetec.business.data.HomeTemplateCategory
import com.jalvetec.business.data.HomeTemplateData
import com.jalvetec.business.data.LessonsDirectoryData
import com.jalvetec.business.data.LessonsIntroductionData
import com.jalvetec.business.data.LessonsVideoInfoData
import com.jalvetec.business.data.MaterialCategoriesData
import com.jalvetec.business.data.MaterialCountData
import com.jalvetec.business.data.MineShareData
import com.jalvetec.business.data.OrderData
import com.jalvetec.business.data.PublishData
import com.jalvetec.business.data.ReminderData
import com.jalvetec.business.data.SensitiveWordData
import com.jalvetec.business.data.ShareVideoIdData
import com.jalvetec.business.data.SplashEntity
import com.jalvetec.business.data.StyleData
import com.jalvetec.business.data.SubtitleBean
import com.jalvetec.business.data.SubtitleModel
import com.jalvetec.business.data.SysDynamicData
import com.jalvetec.business.data.SysMsgData
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.TemplateJsonData
import com.jalvetec.business.data.TemplatesWrapperData
import com.jalvetec.business.data.ThirdLoginData
import com.jalvetec.business.data.ThirdMaterialData
import com.jalvetec.business.data.UploadData
import com.jalvetec.business.data.UploadWithUserData
import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.data.UserFaceData
import com.jalvetec.business.data.UserTypeBean
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.data.WaterMarkEntity
import com.jalvetec.business.data.common.ConfigBean
import com.jalvetec.business.data.common.RedemptionConf
import com.jalvetec.business.data.illustrate.IllustrateDraftEntity
import com.jalvetec.business.data.illustrate.IllustrateTemplateDataBean
import com.jalvetec.business.data.illustrate.SoomBenefitBean
import com.jalvetec.business.data.mine.FileMergeBean
import com.jalvetec.business.data.mine.WorkUseBean
import com.jalvetec.business.data.team.TeamDraftBean
import com.jalvetec.business.data.team.TeamResourceBean
import com.jalvetec.business.data.team.TeamWorkBean
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.Category
import com.jalvetec.laihuabase.model.EmptyData
import com.jalvetec.laihuabase.model.GestureMaterial
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.Page
import com.jalvetec.laihuabase.model.PictureMaterial
import com.jalvetec.laihuabase.model.RecommendTag
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.VideoMaterial
import com.jalvetec.laihuabase.model.VirtualBgBean
import com.jalvetec.laihuabase.pay.entity.AlipayBean
import com.jalvetec.laihuabase.pay.entity.CoinBalanceEntity
import com.jalvetec.laihuabase.pay.entity.CoinEntity
import com.jalvetec.laihuabase.pay.entity.JalvetecCoinPayBean
import com.jalvetec.laihuabase.pay.entity.VIPFeatureEntity
import com.jalvetec.laihuabase.pay.entity.VIPLevelEntity
import com.jalvetec.laihuabase.pay.entity.WalletHistoryEntity
import com.jalvetec.laihuabase.pay.entity.WechatPayBean
import com.jalvetec.laihuabase.upgrade.UpdateInfoEntity

import io.reactivex.Observable
import io.reactivex.Single

import java.util.ArrayList
import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Each nested interface is its own Retrofit service and has to be created on its own. Creating
 * JalveTecApi itself yields only the three download methods declared directly in it.
 */
interface JalveTecApi {

    @GET
    @Streaming
    fun loadFile(@Url fileUrl: String): Observable<ResponseBody>

    /**
     * This is the same streaming download as loadFile, but as a Single, so it completes with
     * exactly one body or reports an error through onError.
     */
    @GET
    @Streaming
    fun loadImg(@Url imgUrl: String): Single<ResponseBody>

    /**
     * The declaration matches loadImg apart from the name and the parameter label, and the body is
     * streamed and must be closed by the consumer in the same way.
     */
    @GET
    @Streaming
    fun requestDownloadFile(@Url fileUrl: String): Single<ResponseBody>

    /**
     * Shared endpoints used across features. "upload/file" appears three times and "common/config"
     * several times; the copies differ only in which adapter delivers the result, so pick the one
     * matching the caller's threading model.
     */
    interface CommonApi {

        // A @Part without a name requires a MultipartBody.Part that already carries its own form
        // name and filename, for example one built with MultipartBody.Part.createFormData. The
        // result is delivered through the DataBuilder adapter.
        @Multipart
        @POST("upload/file")
        fun uploadFile(@Part file: MultipartBody.Part): DataBuilder<ResultData<UploadData>>

        // This is the same upload as uploadFile, delivered as an RxJava Single of the wrapped
        // UploadData.
        @Multipart
        @POST("upload/file")
        fun upload2File(@Part file: MultipartBody.Part): Single<ResultData<UploadData>>

        // The plain Call needs no adapter and can be run with execute() on a background thread,
        // which suits loops that upload files one after another and need each result before the
        // next step.
        @Multipart
        @POST("upload/file")
        fun uploadFileSync(@Part file: MultipartBody.Part): Call<ResultData<UploadData>>

        // The file goes in the multipart body while the query map is appended to the URL. Retrofit
        // rejects a null key or value in a @QueryMap, so every entry must be non-null, and an
        // empty map adds nothing.
        @Multipart
        @POST("upload/fileWithUser")
        fun uploadFileWithUser(@Part file: MultipartBody.Part, @QueryMap() params: HashMap<String, String>): DataBuilder<ResultData<UploadWithUserData>>


        /**
         * 问卷调查
         */
        @FormUrlEncoded
        @POST("question")
        fun sumbitAnswer(@Field("type") type: Int, @Field("data") data: String): Call<CodeData>

        // This calls common/config with no type parameter at all. requestConfigInfo below always
        // sends type, 0 by default, so the two requests are not the same even when no type is
        // passed.
        @GET("common/config")
        fun requestUpgradeVersion(): Single<ResultData<UpdateInfoEntity>>

        /**
         * 数美敏感词检测接口
         */
        @FormUrlEncoded
        @POST("common/sensitiveword")
        fun sensitivewordCheck(@Field("content") content: String, @Field("types") types: String? = null): Observable<ResultData<SensitiveWordData>>

        /**
         *  请求系统配置信息
         */
        @GET("common/config")
        fun requestConfigInfo(@Query("type") type: Int = 0): Single<ResultData<Any>>

        /**
         * 搜索推荐标签
         */
        @GET("common/material/recommendTag")
        fun recommendTag(@Query("type") type: Int): DataBuilder<ResultData<ArrayList<RecommendTag>>>

        // This hits the same endpoint as recommendTag, but the expected type is the bare list
        // rather than ResultData, so the converter registered on the Retrofit instance must
        // produce List<RecommendTag> directly.
        @GET("common/material/recommendTag")
        fun getRecommendTag(@Query("type") type: Int): Observable<List<RecommendTag>>

        /**
         * 搜索历史记录
         */
        @GET("common/material/browse")
        fun loadRecordBrowser(@Query("id") id: String, @Query("type") type: Int): Single<ResultData<EmptyData>>

        // This is the same request as loadRecordBrowser, delivered through DataBuilder instead of
        // Single. EmptyData as the payload means callers only act on success or failure.
        @GET("common/material/browse")
        fun recordBrowser(@Query("id") id: String, @Query("type") type: Int): DataBuilder<ResultData<EmptyData>>


        // The category query chooses which banner set is returned. PayApi has two variants of this
        // endpoint that bake in fixed default categories.
        @GET("home/banner")
        fun requestBanner(@Query("category") category: Int): Single<ResultData<List<BannerData>>>

        // The leading slash makes Retrofit resolve the path from the host root and drop any path
        // segment in the base URL. With a base URL ending in /api/, "common/config" resolves under
        // /api/, but "/common/config" resolves to /common/config, so these only reach the same
        // endpoint when the base URL has no path.
        @GET("/common/config")
        fun checkSplash(@Query("type") type: Int): Observable<ResultData<SplashEntity>>

        // Retrofit omits @Query parameters whose value is null, so getCategory(3, null) sends only
        // type=3, and a non-null style adds style to the query.
        @GET("home/category")
        fun getCategory(@Query("type") type: Int, @Query("style") style: Int?): Observable<List<Category>>

        // 查询达到多少积分提醒充值
        @GET("common/reminder")
        fun getReminder(): Observable<ReminderData>
    }

    interface CommonNewApi {


    }

    /**
     * Single lesson-application form, kept apart from the lesson service.
     */
    interface ActivitiesApi {

        /**
         * Every nullable field left at null is dropped from the form body, while type is always
         * sent, 0 by default. Because of the Response wrapper, the RxJava adapter emits a value
         * even for non-2xx statuses, so callers must check isSuccessful themselves instead of
         * relying on onError.
         */
        @FormUrlEncoded
        @POST("lessonCollege/apply")
        fun publishInfo(@Field("lessonId") id: String, @Field("username") name: String? = null, @Field("phone") phone: String? = null, @Field("position") position: String? = null, @Field("name") company: String? = null, @Field("code") code: String? = null, @Field("type") type: Int = 0): Observable<Response<EmptyData>>

    }

    /**
     * Three-step sliced caption upload on blocking Calls. prepare receives the total length,
     * filename and slice count; each sliceUpload sends one slice with its index, a task id and the
     * same slice count; getResult asks for the outcome by task id. FileApi declares the same three
     * paths again as Singles.
     */
    interface SliceFileApi {

        /**
         * filelen is a Long, so file sizes beyond Int range are sent intact. The leading slash
         * resolves the path from the host root rather than under the base URL path.
         */
        @FormUrlEncoded
        @POST("/common/caption/prepare")
        fun prepare(@Field("filelen") filelen: Long, @Field("filename") filename: String,
                    @Field("slicenum") slicenum: Int): Call<ResultData<String>>

        @Multipart
        @POST("/common/caption/upload")
        fun sliceUpload(@Part("index") index: RequestBody, @Part("taskid") taskid: RequestBody,
          @Part("slicenum") slicenum: RequestBody, @Part content: MultipartBody.Part): Call<ResultData<String>>

        /**
         * This parses the result as a list of SubtitleModel. FileApi.requestFileBlockResult calls
         * the same path but parses SubtitleBean instead, so a change to the response shape affects
         * both models.
         */
        @FormUrlEncoded
        @POST("/common/caption/getResult")
        fun getResult(@Field("taskid") taskid: String): Call<ResultData<List<SubtitleModel>>>

    }

    interface LessonCollegeApi {

        @GET("lessonCollege/lessons/videoInfo/{id}")
        fun getLessonsVideoInfo(@Path("id") id: String): Observable<LessonsVideoInfoData>

        /**
         * The directory endpoint takes the same id as the video-info request above and returns the
         * lesson's directory data.
         */
        @GET("lessonCollege/lessons/directory/{id}")
        fun getLessonsDirectory(@Path("id") id: String): Observable<LessonsDirectoryData>

        /**
         * "introdution" is the exact server path, and getLessonsIntroduction2 below requests the
         * same path.
         */
        @GET("lessonCollege/lessons/introdution/{id}")
        fun getLessonsIntroduction(@Path("id") id: String): Observable<LessonsIntroductionData>

        /**
         * This fetches the same introduction path as getLessonsIntroduction but parses it into
         * CollegeItemData, so both models must tolerate the same response body.
         */
        @GET("lessonCollege/lessons/introdution/{id}")
        fun getLessonsIntroduction2(@Path("id") id: String): Observable<CollegeItemData>

        /**
         * This combines a path id with a query map. The leading slash resolves from the host root,
         * unlike the other lessonCollege paths in this interface.
         */
        @GET("/lessonCollege/lessons/myCollege/{id}")
        fun getMineLesson(@Path("id") id: String, @QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<CollegeItemData>>>

        /**
         * With Void as the body type, Retrofit discards the body. Wrapping it in Response means
         * the stream still emits one non-null value, which RxJava 2 requires, and the caller reads
         * only the HTTP status.
         */
        @GET("lessonCollege/lessons/study")
        fun increaseLessonsStudy(@Query("id") id: String): Observable<Response<Void>>
    }

    /**
     * Endpoints that feed the college home page and its lesson lists, each wrapped in ResultData.
     */
    interface CollegeApi {

        /**
         * 来画学院首页
         */
        @GET("lessonCollege")
        fun getCollegeHome(): Observable<ResultData<CollegeHomeData>>

        /**
         * 系列课、新手课、直播课堂、往期回顾
         */
        @GET("lessonCollege/lessons/{id}")
        fun getCollegeList(@Path("id") id: String, @QueryMap params: HashMap<String, Any>): Observable<ResultData<ArrayList<CollegeItemData>>>
    }

    /**
     * Finder comment list plus posting and deleting replies.
     */
    interface CommentApi {
        /**
         * 评论列表
         */
        @GET("finder/comments")
        fun getFinderCommentList(@Query("id") id: String, @Query("pIndex") pIndex: Int, @Query("sOfPage") sOfPage: Int, @Query("fPage") fPage: Int): Observable<ResultData<ArrayList<CommentItemData>>>

        /**
         * The form sends the target id and the message text. The reply is parsed into EmptyData,
         * so only success or failure matters.
         */
        @FormUrlEncoded
        @POST("finder/reply")
        fun postComment(@Field("id") id: String, @Field("message") message: String): Observable<EmptyData>

        /**
         * Response<Void> is used here for the same reason as increaseLessonsStudy: a non-2xx
         * status still arrives as a value, so callers must inspect the status code.
         */
        @FormUrlEncoded
        @POST("finder/delReply")
        fun deleteComment(@Field("id") id: String, @Field("commentId") commentId: String): Observable<Response<Void>>
    }

    /**
     * Competition entries reuse the user video endpoints. commitCompetitionWorks is a PUT to the
     * same "user/video/{id}" path that CreationApi uses to change a cover or title, and only the
     * form fields differ.
     */
    interface CompetitionApi {
        /**
         * 提交云作品参加比赛的作品
         */
        @FormUrlEncoded
        @PUT("user/video/{id}")
        fun commitCompetitionWorks(@Path("id") videoId: String, @Field("activityId") activityId: String, @Field("thumbnailUrl") thumbnailUrl: String, @Field("title") title: String): Observable<EmptyData>

        /**
         * 提交本地作品参加比赛
         */
        @FormUrlEncoded
        @PUT("user/video")
        fun commitLocalCompetitionWorks(@Field("activityId") activityId: String, @Field("url") url: String, @Field("thumbnailUrl") thumbnailUrl: String, @Field("title") title: String): Observable<EmptyData>

        /**
         * 删除作品
         */
        @DELETE("user/activitywork/{workId}")
        fun deleteMineCompetitionActivity(@Path("workId") workId: String): Observable<EmptyData>

        /**
         * 获取活动名称和活动说明
         */
        @GET("promotion")
        fun getCompetitionInfo(): DataBuilder<ResultData<CompetitionInfo>>

        /**
         * 获取是否可以参加活动码
         */
        @GET("promotion/apply")
        fun getCompetitionSingup(@Query("activityId") id: Int): DataBuilder<ResultData<Any>>

        /**
         * 获取我的作品集
         */
        @GET("user/activitywork")
        fun getCompetitionWorks(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<CompetitionData>>>

    }

    /**
     * Material lookups, most of them against "common/material" with different parameters and
     * response shapes. In getGesture, the fPage default is the value of sOfPage, so getGesture(1)
     * sends pIndex=1, sOfPage=10 and fPage=10, and getGesture(1, 20) sends fPage=20. The
     * overloaded getMusic, getMyMusic and getMyVideo methods are chosen by Kotlin from the named
     * or positional arguments at the call site.
     */
    interface ElementApi {
        /**
         * direction is sent as a String here, while HomeApi.getHomeTemplate sends a query of the
         * same name as an Int; Retrofit sends whatever toString gives in both cases.
         */
        @GET("common/material/categories")
        fun getMaterialCategory(@Query("style") style: Int, @Query("direction") direction: String): Observable<ResultData<ArrayList<MaterialCategoriesData>>>

        @GET("common/material")
        fun getCommonElement(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<TemplateData>>>

        /**
         * The leading slash resolves from the host root, while HomeApi.getStyle uses the relative
         * "home/style". They reach the same endpoint only when the base URL has no path.
         */
        @GET("/home/style")
        fun homeStyle(): DataBuilder<ResultData<ArrayList<StyleData>>>

        /**
         * This is the same endpoint as getCommonElement, but the expected type is the bare list
         * without ResultData, delivered as an Observable.
         */
        @GET("common/material")
        fun getElement(@QueryMap params: HashMap<String, Any>): Observable<ArrayList<TemplateData>>

        /**
         * This returns the template JSON payload for one id. TemplateApi.loadTemplateDataJson and
         * IllustrateApi.loadIllustrateTemplateDetail call the same path with other wrappers and
         * models.
         */
        @GET("/common/material/templateData")
        fun getTemplateData(@Query("id") id: String): Observable<TemplateJsonData>

        /**
         * Searching reuses the material endpoint; the search terms travel inside the query map.
         */
        @GET("common/material")
        fun searchMaterial(@QueryMap params: HashMap<String, Any>): Observable<ResultData<ArrayList<TemplateData>>>

        /**
         * This declaration is identical to getCommonElement apart from the method name.
         */
        @GET("common/material")
        fun getElementList(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<TemplateData>>>

        /**
         * The response is parsed into one TemplateData rather than a list, so this only suits
         * params whose response body is a single object.
         */
        @GET("common/material")
        fun singeElementById(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<TemplateData>>

        /**
         * The map takes String values, unlike the Any-valued maps above, so callers have to
         * convert numbers to strings first.
         */
        @GET("common/material")
        fun getSinleElementById(@QueryMap params: HashMap<String, String>): Observable<TemplateData>

        /**
         * This reads button styles from the shared material endpoint, with the style selection
         * carried in the String map.
         */
        @GET("common/material")
        fun getButtonStyle(@QueryMap params: HashMap<String, String>): Observable<ArrayList<ButtonData>>

        /**
         * 查询字体
         */
        @GET("common/material")
        fun getFont(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<FontData>>>

        /**
         * 查询手势
         */
        @GET("common/material")
        fun getGesture(@Query("pIndex") pIndex: Int,
                       @Query("sOfPage") sOfPage: Int = 10,
                       @Query("fPage") fPage: Int = sOfPage,
                       @Query("type") type: Int = ValueOf.ElementFileType.GESTURE_IMG.materialType): Observable<Page<GestureMaterial>>

        /**
         * 查询背景音乐
         */
        @GET("common/material")
        fun getMusic(@Query("category") category: Int,
                     @Query("style") style: Int? = null,
                     @Query("pIndex") pIndex: Int,
                     @Query("sOfPage") sOfPage: Int = 10,
                     @Query("type") type: Int = 5): Observable<Page<MediaMaterial>>

        /**
         * 查询音乐
         */
        @GET("common/material")
        fun getMusic(@Query("pIndex") pIndex: Int,
                     @Query("sOfPage") sOfPage: Int = 10,
                     @Query("keyword") keyword: String,
                     @Query("style") style: Int? = null,
                     @Query("type") type: Int = ValueOf.ElementFileType.MUSIC.materialType
        ): Observable<Page<MediaMaterial>>

        /**
         * 查询我的音乐
         */
        @GET("user/music")
        fun getMyMusic(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<MediaMaterial>>>

        /**
         * 查询我的音乐
         */
        @GET("user/music")
        fun getMyMusic(@Query("pIndex") pIndex: Int,
                       @Query("sOfPage") sOfPage: Int = 10,
                       @Query("musicType") musicType: Int): Observable<Page<MediaMaterial>>

        /**
         * 查询我的视频素材，除合成视频外
         */
        @GET("user/video")
        fun getMyVideo(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<MediaMaterial>>>

        /**
         * 查询我的视频素材，除合成视频外
         */
        @GET("user/video")
        fun getMyVideo(@Query("pIndex") pIndex: Int,
                       @Query("sOfPage") sOfPage: Int = 10,
                       @Query("fileType") fileType: Int = 26,
                       @Query("type") type: Int = 0
        ): Observable<Page<VideoMaterial>>

        /**
         * 查询我的图片
         */
        @GET("user/pic")
        fun getMyPicture(@Query("pIndex") pIndex: Int,
                         @Query("sOfPage") sOfPage: Int = 10): Observable<Page<PictureMaterial>>

        /**
         * 查询我的图片素材
         */
        @GET("user/pic")
        fun getMyPic(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<MediaMaterial>>>

        /**
         * 删除单张图片
         */
        @DELETE("user/pic/{id}")
        fun deletePic(@Path("id") id: String): DataBuilder<ResultData<ArrayList<Int>>>

        /**
         * 删除音乐
         */
        @DELETE("user/music/{id}")
        fun deleteMusic(@Path("id") id: String): DataBuilder<ResultData<ArrayList<Int>>>

        /**
         * type and id identify the external material to fetch, and both are always sent.
         */
        @GET("common/sheTuWang/materialData")
        fun getThirdMaterial(@Query("type") type: Int, @Query("id") id: String): Observable<ResultData<ThirdMaterialData>>


        /**
         * 查找各种类型的素材数量
         */
        @GET("common/material/findAll")
        fun findAllElementNum(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<ElementNumData>>>

        /**
         * 查找各种类型的素材数量
         */
        @GET("common/material/research")
        fun searchAllMaterial(@Query("keyword") keyword: String): Observable<ResultData<Any>>

        /**
         * 查找各种类型的素材数量
         */
        @GET("common/material/research")
        fun getMaterialCount(@Query("keyword") keyword: String,
                             @Query("style") style: Int): Observable<ResultData<ArrayList<MaterialCountData>>>

    }

    /**
     * musicType has no default and must always be passed, while sOfPage defaults to 10.
     */
    interface MusicApi {

        /**
         * 获取分享的音乐数据
         */
        @GET("user/music")
        fun loadShareMusic(
                @Query("pIndex") pIndex: Int,
                @Query("sOfPage") sOfPage: Int = 10,
                @Query("musicType") musicType: Int
        ): Single<ResultData<MutableList<MediaMaterial>>>
    }

    /**
     * Cloud media lists that all default to 30 items per page and type=1, differing in path and in
     * the musicType or fileType default. For example, loadCloudMusic(2) sends pIndex=2,
     * sOfPage=30, musicType=0 and type=1. In loadCloudPicture, fileType is nullable, so passing
     * null drops it from the query, whereas the other loaders always send their filter.
     */
    interface MediaMaterialApi {

        /**
         * 获取云获取音乐列表
         */
        @GET("user/music")
        fun loadCloudMusic(
                @Query("pIndex") pIndex: Int,
                @Query("sOfPage") sOfPage: Int = 30,
                @Query("musicType") musicType: Int = 0,
                @Query("type") type: Int = 1
        ): Single<ResultData<List<MediaMaterial>>>

        /**
         * 获取云获取音频列表
         */
        @GET("user/music")
        fun loadCloudRecord(
                @Query("pIndex") pIndex: Int,
                @Query("sOfPage") sOfPage: Int = 30,
                @Query("musicType") musicType: Int = 1,
                @Query("type") type: Int = 1
        ): Single<ResultData<List<MediaMaterial>>>

        /**
         * 获取云获取图片列表
         */
        @GET("user/pic")
        fun loadCloudPicture(
                @Query("pIndex") pIndex: Int,
                @Query("sOfPage") sOfPage: Int = 30,
                @Query("fileType") fileType: Int? = 34,
                @Query("type") type: Int = 1
        ): Single<ResultData<List<MediaMaterial>>>

        /**
         * 获取云获取视频列表
         */
        @GET("user/video")
        fun loadCloudVideo(
                @Query("pIndex") pIndex: Int,
                @Query("sOfPage") sOfPage: Int = 30,
                @Query("fileType") fileType: Int = 26,
                @Query("type") type: Int = 1
        ): Single<ResultData<List<MediaMaterial>>>

    }

    /**
     * User face data, read either through DataBuilder or as a blocking Call, and written as a
     * form.
     */
    interface ModellingApi {

        /**
         * The leading slash resolves the path from the host root.
         */
        @GET("/user/face")
        fun getUserFace(): DataBuilder<ResultData<UserFaceData>>

        /**
         * This is the same request as getUserFace, as a plain Call that can be executed
         * synchronously.
         */
        @GET("/user/face")
        fun getUserFaces(): Call<ResultData<UserFaceData>>

        @FormUrlEncoded
        @POST("/user/face")
        fun userFace(@FieldMap params: HashMap<String, String>): Call<CodeData>

    }

    /**
     * Creates a share record for a video from a String form map.
     */
    interface ShareApi {

        /**
         * 生成分享视频
         */
        @FormUrlEncoded
        @POST("/share/video")
        fun CreateShareVideo(@FieldMap params: HashMap<String, String>): Observable<ShareVideoIdData>

    }


    /**
     * Account endpoints delivered through RxJava Observable, mostly without a wrapper. AccountApi
     * below declares many of the same paths again as Single<ResultData<...>>.
     */
    interface UserApi {
        /***
         * 获取账号信息
         */
        @GET("user/info")
        fun getUserInfo(): Observable<UserEntity>

        /***
         * 验证账号是否已存在
         */
        @GET("register/account")
        fun accountChecker(@Query("acc") acc: String): Observable<ResultData<Any>>

        /**
         * This checks a nickname against the register endpoint; the parameter name kname is only
         * the Kotlin label, and the query key is nickname.
         */
        @GET("register/nickname")
        fun nicknameChecker(@Query("nickname") kname: String): Observable<ResultData<Any>>

        /***
         * 验证手机、修改手机、验证邮箱
         */
        @FormUrlEncoded
        @PUT("user/phone")
        fun bindOrUnbindPhone(@Field("action") action: String, @Field("phone") phone: String,
                              @Field("code") code: String): Observable<ResultData<Any>>

        /***
         * 获取验证码
         */
        @GET("verify/new")
        fun sendVerifyCode(@Query("phone") phone: String = "", @Query("email") email: String = ""): Observable<ResultData<Any>>

        /***
         * 验证验证码
         */
        @PUT("verify")
        fun verifyCode(@Query("phone") phone: String, @Query("email") email: String, @Query("code") code: String): Observable<ResultData<Any>>

        /***
         * 校验短信验证码信息
         */
        @FormUrlEncoded
        @PUT("verify/phoneCode")
        fun verifySmsCode(@Field("phone") phone: String, @Field("code") code: String): Observable<ResultData<Any>>

        /***
         * 是否需要输入短信验证码
         * */
        @GET("verify/phoneCode/new")
        fun sendSmsCode(@Query("phone") phone: String): Observable<ResultData<Any>>

        /***
         * 是否需要输入邮箱验证码
         * */
        @GET("verify/mailCode/new")
        fun sendEmailCode(@Query("email") email: String): Observable<ResultData<Any>>

        /***
         * 校验邮箱验证码信息
         */
        @PUT("verify/mailCode")
        fun verifyEmailCode(@Query("email") email: String, @Query("code") code: String): Observable<ResultData<Any>>

        /***
         * 修改账号/验证账号
         */
        @PUT("user/account")
        fun accountChecker(@Query("acc") acc: String, @Query("action") action: String, @Query("type") type: Int): Observable<ResultData<Any>>

        /**
         * 验证码登录
         */
        @FormUrlEncoded
        @POST("login/phone")
        fun loginVerifyCode(@Field("phone") phone: String, @Field("code") code: String, @Field("source") source: String,
                            @Field("utmSource") utmSource: String?, @Field("anonymousId") anonymousId: String): Observable<UserEntity>

        /**
         * The account and password are sent as plain form fields, and the reply is parsed straight
         * into UserEntity.
         */
        @FormUrlEncoded
        @POST("login")
        fun login(@Field("account") account: String, @Field("psw") psw: String): Observable<UserEntity>

        @FormUrlEncoded
        @POST("login/jiguang")
        fun loginOneKey(@FieldMap params: Map<String, String>): Observable<UserEntity>


        /**
         * 第三方登录
         */
        @FormUrlEncoded
        @POST("login/platform")
        fun thirdLogin(@FieldMap params: Map<String, @JvmSuppressWildcards Any>): Observable<ThirdLoginData>

        /**
         * anonymousId is a required non-null form field, so every registration must supply one.
         */
        @FormUrlEncoded
        @POST("register")
        fun register(@Field("phone") phone: String, @Field("psw") psw: String, @Field("source") source: String, @Field("anonymousId") anonymousId: String): Observable<ResultData<Any>>

        /**
         * Annotation order does not matter to Retrofit. When oldpsw or psw is null the field is
         * left out, so a call that passes only action and phone sends just those two fields.
         */
        @PUT("user/password")
        @FormUrlEncoded
        fun editOrFindPassword(@Field("action") action: String, @Field("phone") phone: String, @Field("oldpsw") oldpsw: String? = null, @Field("psw") psw: String? = null): Observable<ResultData<Any>>

        /**
         * 修改用户信息
         */
        @FormUrlEncoded
        @PUT("user/info")
        fun editUserInfo(@FieldMap params: HashMap<String, Any>): DataBuilder<ResultData<Any>>

        /**
         * A PUT with no declared body; Retrofit sends an empty request body for it.
         */
        @PUT("logout")
        fun logout(): DataBuilder<ResultData<Any>>

        /**
         * 查询订单
         */
        @PUT("user/orders")
        fun queryOrders(@Query("type") type: String,
                        @Query("timeType") timeType: String,
                        @Query("timeValues") timeValues: Int): Observable<OrderData>

        /**
         * 版本升级检查
         */
        @GET("common/config")
        fun checkVersion(): Observable<UpdateInfoEntity>

        /**
         * This is the same user/info request as getUserInfo, but wrapped in ResultData and
         * delivered as a Single.
         */
        @GET("user/info")
        fun loadUserInfo(): Single<ResultData<UserEntity>>

        /**
         * This is the same PUT as editUserInfo, as a Single. Map values are sent as their toString
         * form, and null values are rejected.
         */
        @FormUrlEncoded
        @PUT("user/info")
        fun loadEditUserInfo(@FieldMap params: HashMap<String, Any>): Single<ResultData<Any>>

        /**
         * This returns WorkUseBean for the user's edit list under user/info.
         */
        @GET("user/info/getEditList")
        fun loadWorkUseList(): Single<ResultData<WorkUseBean>>
    }

    /**
     * Finder feed as a Single. HomeApi.getFindData calls the same path with a String map and no
     * ResultData wrapper.
     */
    interface FindApi {

        /**
         * Paging and filter values travel in the Any-valued query map, and each entry must be
         * non-null.
         */
        @GET("finder")
        fun requestFindList(@QueryMap params: HashMap<String, Any>): Single<ResultData<List<TemplateData>>>

    }



    /**
     * Home page data. Several of these duplicate CommonApi endpoints with different wrappers or
     * baked-in defaults.
     */
    interface HomeApi {

        /**
         * Both defaults are always sent, so getRecommentTags() requests style=1 and hotSearch=1.
         * getHomeCategory below hits the same path but defaults hotSearch to null, which omits it.
         */
        @GET("home/category")
        fun getRecommentTags(@Query("style") style: Int = 1, @Query("hotSearch") hotSearch: Int = 1): Observable<List<Category>>

        /**
         * Template list through DataBuilder; TemplateApi.loadTemplateList requests the same path
         * as a Single.
         */
        @GET("home/template")
        fun templateList(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<TemplateData>>>

        /**
         * This is the same request as templateList, but the expected type is a bare List without
         * ResultData.
         */
        @GET("home/template")
        fun getTemplate(@QueryMap params: HashMap<String, Any>): Observable<List<TemplateData>>

        /**
         * The home feed is parsed as a bare list of HomeTemplateData.
         */
        @GET("home")
        fun home(): Observable<ArrayList<HomeTemplateData>>

        /**
         * This is the same endpoint as CommonApi.requestBanner, delivered as an Observable of the
         * unwrapped list.
         */
        @GET("home/banner")
        fun getBanner(@Query("category") category: Int): Observable<List<BannerData>>

        /**
         * With the defaults, getHomeCategory() sends only style=1. Passing hotSearch adds it, so
         * getHomeCategory(hotSearch = 1) matches getRecommentTags() except for the element type it
         * parses into.
         */
        @GET("home/category")
        fun getHomeCategory(@Query("style") style: Int = 1, @Query("hotSearch") hotSearch: Int? = null): Observable<List<HomeTemplateCategory>>

        /**
         * The relative path resolves under the base URL path, unlike ElementApi.homeStyle.
         */
        @GET("home/style")
        fun getStyle(): Observable<ResultData<List<StyleData>>>

        /**
         * Same declaration as CommonApi.checkSplash, including the root-relative path.
         */
        @GET("/common/config")
        fun checkSplash(@Query("type") type: Int): Observable<ResultData<SplashEntity>>

        /**
         * 获取水印开关
         */
        @GET("/common/config")
        fun checkWaterMark(@Query("type") type: Int = 12): Observable<ResultData<WaterMarkEntity>>

        /**
         * 获取兑换码显示开关
         */
        @GET("common/config")
        fun checkRedemption(@Query("type") type: Int = 14): Observable<ResultData<RedemptionConf>>

        /**
         * The type default is always sent, and the response is parsed into ConfigBean without a
         * ResultData wrapper, unlike the other config reads.
         */
        @GET("common/config")
        fun loadCommonConfig(@Query("type") type: Int = 13) : Single<ConfigBean>

        /**
         * fPage and direction are both required Int queries.
         */
        @GET("home/templateHome")
        fun getHomeTemplate(@Query("fPage") fPage: Int,@Query("direction") direction: Int): Observable<TemplatesWrapperData>

        /**
         * This calls "finder", as FindApi.requestFindList does, with String-only map values and no
         * ResultData wrapper.
         */
        @GET("finder")
        fun getFindData(@QueryMap params: HashMap<String, String>): Observable<List<TemplateData>>

        /**
         * 发现页点赞
         */
        @FormUrlEncoded
        @POST("finder/great")
        fun findGreat(@Field("id") id: String): Observable<CodeData>

        /**
         * 发现页获取分类
         */
        @GET("home/category")
        fun getFindCategory(@Query("type") type: Int = 45): Observable<ResultData<ArrayList<Category>>>

    }

    /**
     * Template endpoints as Singles wrapped in ResultData. They reuse the home and material paths
     * declared elsewhere in this file, and isCancel in loadTemplateCollect is dropped from the
     * form when null.
     */
    interface TemplateApi {
        //首页模板列表
        @GET("home/template")
        fun loadTemplateList(@QueryMap params: HashMap<String, Any>): Single<ResultData<ArrayList<TemplateData>>>

        //首页模板详情
        @GET("/common/material/templateData")
        fun loadTemplateDataJson(@Query("id") id: String): Single<ResultData<TemplateJsonData>>

        //首页模板分类
        @GET("home/category")
        fun loadTemplateCategory(@Query("style") style: Int = 1): Single<ResultData<MutableList<HomeTemplateCategory>>>

        //首页模板编辑
        @GET("common/material")
        fun loadTemplateDetail(@QueryMap params: HashMap<String, Any>): Single<ResultData<TemplateData>>

        //模板收藏
        @FormUrlEncoded
        @POST("user/favorites")
        fun loadTemplateCollect(@Field("type") type: Int, @Field("id") id: String,
          @Field("isCancel") isCancel: Int? = null): Single<ResultData<CodeData>>

        //我的模板
        @GET("user/template")
        fun loadMyTemplateList(@QueryMap params: HashMap<String, Any>): Single<ResultData<ArrayList<TemplateData>>>
    }

    interface DraftApi {

        //云保存列表页
        @GET("user/draft")
        fun loadDraftList(@QueryMap params: HashMap<String, Any>): Single<ResultData<List<DraftEntity>>>

        //云保存详情页
        @GET("user/draft")
        fun loadDraftDetail(@Query("id") id: String): Single<ResultData<DraftData>>

        //修改草稿标题
        @FormUrlEncoded
        @POST("user/draft/updateTitle")
        fun loadModifyTitle(@Field("id") id: String, @Field("title") title: String): Single<ResultData<Any>>

        //删除草稿
        @DELETE("user/draft/{id}")
        fun loadDeleteDraft(@Path("id") draftId: String): Single<ResultData<Any>>

        //上传草稿
        @FormUrlEncoded
        @POST("user/draft")
        fun loadUploadDraft(@FieldMap params: HashMap<String, Any?>): Single<DraftUploadData>

    }

    interface CreationApi {

        //最近作品列表
        @GET("user/video")
        fun loadRecentCreationList(@QueryMap params: HashMap<String, Any>): Single<ResultData<ArrayList<VideoData>>>

        //我的收藏列表
        @GET("user/videoCollect")
        fun loadCollectCreationList(@QueryMap params: HashMap<String, Any>): Single<ResultData<ArrayList<VideoData>>>

        //作品收藏
        @FormUrlEncoded
        @POST("user/videoCollect")
        fun loadCollectCreation(@Field("id") id: String): Single<ResultData<Any>>

        //作品取消收藏
        @DELETE("user/videoCollect/{id}")
        fun loadUnCollectCreation(@Path("id") id: String): Single<ResultData<Any>>

        //作品删除
        @DELETE("user/video/{id}")
        fun loadDeleteCreation(@Path("id") videoId: String): Single<ResultData<Any>>

        //修改作品封面
        @FormUrlEncoded
        @PUT("user/video/{id}")
        fun loadModifyCover(@Path("id") id: String, @Field("thumbnailUrl") cover: String, @Field("screen") screen: String): Single<ResultData<Any>>

        //修改作品标题
        @FormUrlEncoded
        @PUT("user/video/{id}")
        fun loadModifyTitle(@Path("id") id: String, @Field("title") title: String): Single<ResultData<Any>>

        /**
         * This is the same request as DraftApi.loadDraftDetail and loadPPTTranslating, all parsed
         * into DraftData.
         */
        @GET("user/draft")
        fun loadDraftData(@Query("id") id: String): Single<ResultData<DraftData>>

        /**
         * POSTs the draft form from an Any-valued map; the values are sent using their toString
         * form.
         */
        @FormUrlEncoded
        @POST("user/draft")
        fun loadWebDraftSaveSyn(@FieldMap params: HashMap<String, Any>): Single<ResultData<Any>>

        /**
         * ppt转换图片
         */
        @FormUrlEncoded
        @POST("user/draft/ppt")
        fun loadPPTTranslate(@Field("filename") filename: String, @Field("title") pptName: String): Single<ResultData<HashMap<String, Any>>>

        /**
         * 轮询ppt转换进度
         */
        @GET("user/draft")
        fun loadPPTTranslating(@Query("id") draftId: String): Single<ResultData<DraftData>>

        /**
         * 取消ppt转换
         */
        @FormUrlEncoded
        @POST("user/draft/cancelPpt")
        fun loadCancelPPTTranslate(@Field("id") draftId: String): Single<ResultData<Any>>

        /**
         * 上传ppt到云端
         */
        @Multipart
        @POST("upload/ppt")
        fun uploadPPT(@Part file: MultipartBody.Part): Single<ResultData<MutableMap<Any, Any>>>

        //下载模板Model
        @GET
        fun loadTemplateModelJson(@Url fileUrl: String): Single<ResponseBody>

        /**
         * Team cooperation calls: this POST opens a team draft by id, and templateR returns either
         * one draft by id or pages of drafts. keepAlive takes only the id, and templateU takes a
         * form map. templateU has a leading slash and resolves from the host root, while its
         * siblings resolve under the base URL path.
         */
        @FormUrlEncoded
        @POST("user/account/cooperation/draft")
        fun loadTeamDraftEdit(@Field("id") id: String): Single<ResultData<TeamDraftBean>>

        //小组模板详情
        @GET("user/account/cooperation/templateR")
        fun loadTeamDraftDetail(@Query("id") id: String): Single<ResultData<TeamDraftBean>>

        /**
         * 小组草稿列表
         */
        @GET("user/account/cooperation/templateR")
        fun loadTeamDraftList(@Query("pIndex") pIndex: Int, @Query("sOfPage") sOfPage: Int,
                              @Query("fPage") fPage: Int): Single<ResultData<List<TeamDraftBean>>>


        /**
         * 通知后端，总草稿已保存
         */
        @FormUrlEncoded
        @POST("/user/account/cooperation/templateU")
        fun loadTeamDraftUpdate(@FieldMap params: HashMap<String, Any>): Single<ResultData<Any>>

        /**
         * 心跳接口
         */
        @FormUrlEncoded
        @POST("user/account/cooperation/keepAlive")
        fun loadTeamHeartBeat(@Field("id") id: String): Single<ResultData<Any>>

        /**
         * 团队资源列表
         */
        @GET("user/account/cooperation/material")
        fun loadTeamResourceList(@Query("type") type: Int, @Query("pIndex") pIndex: Int,
                                 @Query("sOfPage") sOfPage: Int,
                                 @Query("fPage") fPage: Int): Single<ResultData<ArrayList<TeamResourceBean>>>

        /**
         * 团队作品列表
         */
        @GET("user/account/cooperation")
        fun loadTeamWorkList(@Query("pIndex") pIndex: Int, @Query("sOfPage") sOfPage: Int,
                             @Query("fPage") fPage: Int): Single<ResultData<List<TeamWorkBean>>>

    }

    /**
     * Payments. Methods that post to the same order path differ only in the default payType and in
     * the type the reply is parsed into, such as AlipayBean, WechatPayBean or ResultData, so the
     * payType sent and the expected response type must stay paired.
     */
    interface PayApi {

        // 获取用户余额(discard)
        @GET("session/coin")
        fun getCoinBalance(): Observable<ResultData<CoinBalanceEntity>>

        // 获取来画币价格列表
        @GET("user/recharge")
        fun getCoinList(): Observable<ResultData<ArrayList<CoinEntity>>>


        /**
         * 获取会员试用banner
         */
        @GET("home/banner")
        fun getPromVIPBanner(@Query("category") category: Int = 23): Observable<ResultData<ArrayList<BannerData>>>

        /**
         * 获取会员banner
         */
        @GET("home/banner")
        fun getVIPBanner(@Query("category") category: Int = 15): Observable<ResultData<List<BannerData>>>

        /**
         * Returns a bare list of strings inside ResultData.
         */
        @GET("common/vipName")
        fun getVIPUserNameList(): Observable<ResultData<ArrayList<String>>>

        /**
         * VIP支付接口
         */
        @FormUrlEncoded
        @POST("user/vip/orders")
        fun getVIPAlipayPayOrderInfo(@Field("month") month: String, @Field("goodsId") goodsId: String,
                                     @Field("payType") payType: Int = 1,
                                     @Field("couponId") couponId: String? = null,
                                     @Field("source") source: String? = null,
                                     @Field("anonymousId") anonymousId: String): Observable<AlipayBean>

        /**
         * anonymousId follows parameters with defaults and has none itself, so Kotlin callers
         * either pass every argument or name it, for example getVIPWechatPayOrderInfo(month,
         * goodsId, anonymousId = id). The null couponId and source defaults are then left out of
         * the form.
         */
        @FormUrlEncoded
        @POST("user/vip/orders")
        fun getVIPWechatPayOrderInfo(@Field("month") month: String,
                                     @Field("goodsId") goodsId: String,
                                     @Field("payType") payType: Int = 2,
                                     @Field("couponId") couponId: String? = null,
                                     @Field("source") source: String? = null,
                                     @Field("anonymousId") anonymousId: String): Observable<WechatPayBean>

        /**
         * This is the same order call with payType defaulting to 3, parsed into ResultData<Any>
         * rather than a pay bean.
         */
        @FormUrlEncoded
        @POST("user/vip/orders")
        fun payVIPWithCoin(@Field("month") month: String,
                           @Field("goodsId") goodsId: String,
                           @Field("payType") payType: Int = 3,
                           @Field("couponId") couponId: String? = null,
                           @Field("source") source: String? = null,
                           @Field("anonymousId") anonymousId: String): Observable<ResultData<Any>>

        @POST("user/vip/setNewVipTime")
        fun setNewVipTime(): Observable<ResultData<Any>>


        /**
         * 来画币充值接口
         */
        @FormUrlEncoded
        @POST("user/recharge")
        fun getRechargeAlipayPayOrderInfo(@Field("goodsId") goodsId: String,
                                          @Field("payType") payType: Int = 1,
                                          @Field("source") source: String): Observable<AlipayBean>

        /**
         * Here source is required and non-null, unlike the VIP order calls where it defaults to
         * null and is omitted.
         */
        @FormUrlEncoded
        @POST("user/recharge")
        fun getRechargeWechatPayOrderInfo(@Field("goodsId") goodsId: String,
                                          @Field("payType") payType: Int = 2,
                                          @Field("source") source: String): Observable<WechatPayBean>

        /**
         * 模板支付接口
         */
        @FormUrlEncoded
        @POST("user/template/order")
        fun getTemplateAlipayOrderInfo(@Field("id") id: String, @Field("payType") payType: Int = 1): Observable<AlipayBean>

        /**
         * This takes only the template id; payType defaults to 2 and the reply is parsed into
         * WechatPayBean.
         */
        @FormUrlEncoded
        @POST("user/template/order")
        fun getTemplateWechatOrderInfo(@Field("id") id: String, @Field("payType") payType: Int = 2): Observable<WechatPayBean>

        /**
         * payType defaults to 3 and the reply is parsed into ResultData<Any>.
         */
        @FormUrlEncoded
        @POST("user/template/order")
        fun getTemplateCoinOrderInfo(@Field("id") id: String, @Field("payType") payType: Int = 3): Observable<ResultData<Any>>

        /**
         * 查询支付结果
         */
        @GET("payment/checkFinished")
        fun checkPayFinished(@Query("tradeNo") tradeNo: String): Observable<EmptyData>

        /**
         * 查询账户的VIP等级
         */
        @GET("user/vip")
        fun getVipList(): Observable<ResultData<ArrayList<VIPLevelEntity>>>

        /**
         * 查询VIP账户功能限制
         */
        @GET("user/vip")
        fun getVipFratureLimit(): Observable<ResultData<ArrayList<VIPFeatureEntity>>>

        /**
         * 消费记录
         */
        @GET("user/orders")
        fun getWalletHistory(@Query("type") type: Int): Observable<ResultData<ArrayList<WalletHistoryEntity>>>


        // 来画币购买课程
        @FormUrlEncoded
        @POST("lessonCollege/orders")
        fun payLessonsWithCoin(@Field("goodsId") id: String,
                               @Field("payType") payType: Int = 3,
                               @Field("couponId") couponId: String? = null,
                               @Field("source") source: String? = null): Observable<ResultData<JalvetecCoinPayBean>>

        // 购买课程支付宝订单号
        @FormUrlEncoded
        @POST("lessonCollege/orders")
        fun getLessonsAlipayPayOrderInfo(@Field("goodsId") id: String,
                                         @Field("payType") payType: Int = 1,
                                         @Field("couponId") couponId: String? = null,
                                         @Field("source") source: String? = null): Observable<AlipayBean>

        // 购买课程微信支付订单号
        @FormUrlEncoded
        @POST("lessonCollege/orders")
        fun getLessonsWechatPayOrderInfo(@Field("goodsId") id: String,
                                         @Field("payType") payType: Int = 2,
                                         @Field("couponId") couponId: String? = null,
                                         @Field("source") source: String? = null): Observable<WechatPayBean>

        /**
         * 获取用户余额
         */
        @GET("session/coin")
        fun requestCoinBalance(): Single<ResultData<CoinBalanceEntity>>


        /**
         * 获取来画币套餐
         */
        @GET("user/recharge")
        fun requestCoinPriceList(): Single<ResultData<List<CoinEntity>>>


        /**
         * 查询消费列表
         */
        @GET("user/orders")
        fun requestPayHistory(@Query("type") type: Int): Single<ResultData<List<WalletHistoryEntity>>>

        // 校验支付结果
        @GET("payment/checkFinished")
        fun requestCheckPayResult(@Query("tradeNo") tradeNo: String): Single<ResultData<Any>>

        /**
         * This defaults payType to 2, as getVIPWechatPayOrderInfo does, but parses the reply into
         * ResultData<Any> and delivers it as a Single.
         */
        @FormUrlEncoded
        @POST("user/vip/orders")
        fun requestVipPayOrderInfo(@Field("month") month: String,
                                   @Field("goodsId") goodsId: String,
                                   @Field("payType") payType: Int = 2,
                                   @Field("couponId") couponId: String? = null,
                                   @Field("source") source: String? = null,
                                   @Field("anonymousId") anonymousId: String): Single<ResultData<Any>>


        /**
         * payType defaults to 1 and source is required; the reply is parsed into ResultData<Any>.
         */
        @FormUrlEncoded
        @POST("user/recharge")
        fun requestRechargeCoinPayOrderInfo(@Field("goodsId") goodsId: String,
                                            @Field("payType") payType: Int = 1,
                                            @Field("source") source: String): Single<ResultData<Any>>

    }

    /**
     * The user's videos, templates and drafts, split between DataBuilder and Observable, plus
     * session and notification reads.
     */
    interface MineApi {

        /**
         * The query map filters user/video; CreationApi.loadRecentCreationList hits the same path
         * as a Single.
         */
        @GET("user/video")
        fun getMineVideo(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<VideoData>>>

        /**
         * getMineTemplate and mineTemplate share user/template; this one expects a bare List
         * through Observable.
         */
        @GET("user/template")
        fun getMineTemplate(@QueryMap params: HashMap<String, Any>): Observable<List<TemplateData>>

        /**
         * Draft list through DataBuilder, for the same path as DraftApi.loadDraftList.
         */
        @GET("user/draft")
        fun getMineDraft(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<DraftEntity>>>

        /**
         * The draft id is URL-encoded into the path.
         */
        @DELETE("user/draft/{id}")
        fun deleteDraft(@Path("id") draftId: String): DataBuilder<ResultData<Any>>

        /**
         * A single draft by id, parsed into DraftData.
         */
        @GET("user/draft")
        fun getDraft(@Query("id") id: String): DataBuilder<ResultData<DraftData>>

        /**
         * The form comes from an Any-valued map, and the reply is DraftUploadData without a
         * wrapper.
         */
        @FormUrlEncoded
        @POST("user/draft")
        fun uploadDraft(@FieldMap params: HashMap<String, Any>): Observable<DraftUploadData>

        /**
         * The String map supplies the form fields that link a video to a draft.
         */
        @FormUrlEncoded
        @POST("user/video/associateDraft")
        fun associateDraft(@FieldMap params: HashMap<String, String>): Observable<ResultData<Any>>

        /**
         * This is the same request as getMineTemplate, through DataBuilder with a
         * ResultData-wrapped list.
         */
        @GET("user/template")
        fun mineTemplate(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<TemplateData>>>

        /**
         * Response<Any> lets the caller read the HTTP status and headers, and a non-2xx reply
         * still arrives as a value rather than an error.
         */
        @FormUrlEncoded
        @POST("user/template")
        fun publishTemplate(@FieldMap params: HashMap<String, String>): Observable<Response<Any>>

        /**
         * This DELETE carries the id as a query parameter rather than in the path.
         */
        @DELETE("user/template")
        fun deleteTemplate(@Query("id") teateId: String): Observable<ResultData<Any>>

        /**
         * A POST with the id in the query string and no form body, so Retrofit sends an empty
         * body.
         */
        @POST("user/draft/copy")
        fun copyDraft(@Query("id") draftId: String): Observable<ResultData<Any>>

        /**
         * The video id goes into the path, and the reply is parsed into
         * ResultData<ArrayList<Int>>.
         */
        @DELETE("user/video/{id}")
        fun deleteVideo(@Path("id") videoId: String): DataBuilder<ResultData<ArrayList<Int>>>

        @GET("/common/uuid")
        fun mineShare(@HeaderMap headers: HashMap<String, Any>, @QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<MineShareData>>

        /**
         * The watermark field is always sent, 1 by default, and the reply is parsed into
         * UserEntity.
         */
        @FormUrlEncoded
        @POST("user/video/watermark")
        fun reduceWaterMarkCount(@Field("watermark") watermark: Int = 1): Observable<UserEntity>

        /**
         * A POST with no body that returns the user entity.
         */
        @POST("user/video/saveVideo")
        fun reduceSaveGalleryCount(): Observable<UserEntity>

        /**
         * 重新获得session
         */
        @GET("session/new")
        fun flashSession(): Observable<UserEntity>

        /**
         * 发布视频
         */
        @FormUrlEncoded
        @POST("user/video")
        fun publishVideo(@FieldMap params: HashMap<String, Any>): Observable<PublishData>

        /**
         * 系统通知
         */
        @GET("common/message")
        fun sysMsg(@QueryMap param: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<SysMsgData>>>

        /**
         * 系统通知
         */
        @GET("user/inform")
        fun sysDynamic(@QueryMap param: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<SysDynamicData>>>
    }

    /**
     * Favorites. getFavorites and getFavoriteList share the root-relative "/user/favorites" and
     * differ in adapter and wrapper, while favoritesMaterial posts to the relative
     * "user/favorites" and drops isCancel when null.
     */
    interface CreativeApi {
        /**
         * 收藏列表
         */
        @GET("/user/favorites")
        fun getFavorites(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<TemplateData>>>

        /**
         * 收藏列表
         */
        @GET("/user/favorites")
        fun getFavoriteList(@QueryMap params: HashMap<String, Any>): Observable<ArrayList<TemplateData>>

        /**
         * 视频收藏
         */
        @FormUrlEncoded
        @POST("user/favorites")
        fun favoritesMaterial(@Field("type") type: Int, @Field("id") id: String, @Field("isCancel") isCancel: Int? = null): Observable<CodeData>
    }

    /**
     * Separate draft endpoints under user/draftSoom that mirror the DraftApi calls, plus template,
     * category and background lists.
     */
    interface IllustrateApi {

        /**
         * Paging values come from the query map, which must hold no null values.
         */
        @GET("user/draftSoom")
        fun loadIllustrateDraftList(@QueryMap params: HashMap<String, Any>): Single<ResultData<MutableList<IllustrateDraftEntity>>>

        //模板详情
        @GET("/common/material/templateData")
        fun loadIllustrateTemplateDetail(@Query("id") id: String): Single<ResultData<IllustrateTemplateDataBean>>

        /**
         * A single draft by id, parsed into the same DraftData model that the DraftApi detail
         * calls use.
         */
        @GET("user/draftSoom")
        fun loadIllustrateDraftDetail(@Query("id") id: String): Single<ResultData<DraftData>>

        /**
         * The upload reply is wrapped in ResultData here, unlike DraftApi.loadUploadDraft.
         */
        @FormUrlEncoded
        @POST("user/draftSoom")
        fun loadUploadIllustrateDraft(@FieldMap params: HashMap<String, Any>): Single<ResultData<DraftUploadData>>

        /**
         * Sends the draft id and the new title as form fields.
         */
        @FormUrlEncoded
        @POST("user/draftSoom/updateTitle")
        fun loadModifyIllustrateDraftTitle(@Field("id") id: String, @Field("title") title: String): Single<ResultData<Any>>

        /**
         * The copy takes the id as a form field, whereas MineApi.copyDraft puts it in the query.
         */
        @FormUrlEncoded
        @POST("user/draftSoom/copy")
        fun loadCopyIllustrateDraft(@Field("id") id: String): Single<ResultData<Any>>

        /**
         * The draft id is URL-encoded into the path.
         */
        @DELETE("user/draftSoom/{id}")
        fun loadDeleteIllustrateDraft(@Path("id") draftId: String): Single<ResultData<Any>>

        /**
         * Only pIndex is required, so loadVirtualBgList(1) sends pIndex=1, sOfPage=20 and type=56.
         */
        @GET("common/material")
        fun loadVirtualBgList(@Query("pIndex") pIndex: Int,
                              @Query("sOfPage") sOfPage: Int = 20,
                              @Query("type") type: Int = 56
        ): Single<ResultData<List<VirtualBgBean>>>

        /**
         * Same home/template path as the other template lists, with the filters carried in the
         * query map.
         */
        @GET("home/template")
        fun loadIllustrateTemplateList(@QueryMap params: HashMap<String, Any>): Single<ResultData<ArrayList<TemplateData>>>

        /**
         * style is always sent, with its own default, unlike the style=1 default in HomeApi and
         * TemplateApi.
         */
        @GET("home/category")
        fun loadIllustrateTemplateCategory(@Query("style") style: Int = 49): Single<ResultData<List<HomeTemplateCategory>>>

        /**
         * Returns the benefit data for this feature from user/info/soomRights.
         */
        @GET("user/info/soomRights")
        fun loadSoomBenefit(): Single<ResultData<SoomBenefitBean>>

        /**
         * Only the uploaded filename is sent; the result is a loosely typed map inside ResultData.
         */
        @FormUrlEncoded
        @POST("user/draft/pptToPic")
        fun loadPPTTranslateImg(@Field("filename") filename: String): Single<ResultData<Map<Any, Any>>>
    }

    /**
     * Chunked file upload and sliced caption calls as Singles. requestUploadFileBlock sends one
     * chunk at a time, then requestMergeFileBlock combines the uploaded chunks using the fields in
     * its map. The chunk metadata travels as query parameters while only the bytes go in the
     * multipart body.
     */
    interface FileApi {

        /**
         * 上传分块
         */
        @Multipart
        @POST("upload/fileBlock")
        fun requestUploadFileBlock(
                @Part file: MultipartBody.Part,
                @Query("currentChunkSize") currentChunkSize: Int,
                @Query("totalChunks") totalChunks: Int,
                @Query("chunkSize") chunkSize: Int,
                @Query("index") index: Int,
                @Query("fileType") fileType: String): Single<ResultData<HashMap<String, Any>>>


        /**
         * 合并上传文件块
         */
        @FormUrlEncoded
        @POST("upload/mergeBlock")
        fun requestMergeFileBlock(@FieldMap params: HashMap<String, Any>): Single<ResultData<FileMergeBean>>

        /**
         * 发布视频
         */
        @FormUrlEncoded
        @POST("user/video")
        fun requestPublishVideo(@FieldMap params: HashMap<String, Any>): Single<ResultData<HashMap<String, Any>>>

        /**
         * 字幕接口
         */
        @FormUrlEncoded
        @POST("/common/caption/prepare")
        fun requestFileBlockPrepare(@Field("filelen") filelen: Long, @Field("filename") filename: String,
                                    @Field("slicenum") slicenum: Int): Single<ResultData<String>>

        /**
         * The named RequestBody parts must be built by the caller, and the content part must carry
         * its own form name, as in SliceFileApi.sliceUpload.
         */
        @Multipart
        @POST("/common/caption/upload")
        fun requestFileBlockUpload(@Part("index") index: RequestBody, @Part("taskid") taskid: RequestBody,
                                   @Part("slicenum") slicenum: RequestBody, @Part content: MultipartBody.Part): Single<ResultData<String>>

        /**
         * This parses into SubtitleBean, whereas the Call version in SliceFileApi parses the same
         * path into SubtitleModel.
         */
        @FormUrlEncoded
        @POST("/common/caption/getResult")
        fun requestFileBlockResult(@Field("taskid") taskid: String): Single<ResultData<List<SubtitleBean>>>
    }

    /**
     * Paged system messages; sOfPage defaults to 30.
     */
    interface NotifyApi {
        /**
         * 获取系统消息通知
         */
        @GET("common/message")
        fun requestSystemMsg(@Query("pIndex") pIndex: Int,
                             @Query("sOfPage") sOfPage: Int = 30): Single<ResultData<List<SysMsgData>>>
    }

    interface AccountApi {

        /**
         * 账号密码登录
         */
        @FormUrlEncoded
        @POST("login")
        fun requestLogin(@Field("account") account: String,
                         @Field("psw") psw: String): Single<ResultData<UserEntity>>

        /**
         * 刷新账号的session
         */
        @GET("session/new")
        fun requestRefreshSession(): Single<ResultData<UserEntity>>

        /**
         * 退出登录
         */
        @PUT("logout")
        fun requestLogout(): Single<ResultData<Any>>

        /**
         * 检测账号是否存在
         */
        @GET("register/account")
        fun requestAccountCheck(@Query("acc") acc: String): Single<ResultData<Any>>

        /**
         * 修改密码
         */
        @FormUrlEncoded
        @PUT("user/password")
        fun requestEditOrResetPassword(@Field("action") action: String,
                                       @Field("phone") phone: String,
                                       @Field("oldpsw") oldpsw: String? = null,
                                       @Field("psw") psw: String? = null): Single<ResultData<Any>>

        /**
         * 获取验证码
         */
        @GET("verify/new")
        fun requestSendVerifyCode(@Query("phone") phone: String = "",
                                  @Query("email") email: String = ""): Single<ResultData<Any>>

        /**
         * 验证码登陆
         */
        @FormUrlEncoded
        @POST("login/phone")
        fun requestVerifyCodeLogin(@Field("phone") phone: String,
                                   @Field("code") code: String,
                                   @Field("source") source: String,
                                   @Field("utmSource") utmSource: String?,
                                   @Field("anonymousId") anonymousId: String): Single<ResultData<UserEntity>>

        /**
         * 验证码判断
         */
        @FormUrlEncoded
        @PUT("verify/phoneCode")
        fun requestCheckVerifyCode(@Field("phone") phone: String,
                                   @Field("code") code: String): Single<ResultData<Any>>

        /**
         * 注册接口
         */
        @FormUrlEncoded
        @POST("register")
        fun requestRegister(@Field("phone") phone: String,
                            @Field("psw") psw: String,
                            @Field("source") source: String,
                            @Field("anonymousId") anonymousId: String): Single<ResultData<Any>>


        /**
         *一键登陆
         */
        @FormUrlEncoded
        @POST("login/jiguang")
        fun requestOneKeyLogin(@FieldMap params: Map<String, String>): Single<ResultData<UserEntity>>

        /**
         * 第三方登录
         */
        @FormUrlEncoded
        @POST("login/platform")
        fun requestThirdLogin(@FieldMap params: Map<String, @JvmSuppressWildcards Any>): Single<ResultData<ThirdLoginData>>


        /**
         * 删除账户
         */
        @POST("user/account/info/deleteUser")
        @FormUrlEncoded
        fun requestDeleteAccount(@Field("code") code: String? = null): Single<ResultData<Any>>


        /**
         * 根据action(realName、idCard、volunteerCode返回)
         */
        @GET("user/info/applyInfo")
        fun requestUserInfoType(@Query("type") type: Int): Single<ResultData<UserTypeBean>>


        /**
         * 绑定/解绑手机/邮箱
         */
        @FormUrlEncoded
        @PUT("user/phone")
        fun requestBindUnbindPhone(@Field("action") action: String,
                                   @Field("phone") phone: String?,
                                   @Field("email") email: String?,
                                   @Field("code") code: String): Single<ResultData<Any>>

        /**
         * 解绑第三方平台
         */
        @FormUrlEncoded
        @PUT("user/info/platform")
        fun requestUnbindThirdPlatform(@Field("platform") platform: String): Single<ResultData<Any>>
    }

    /**
     * Membership level, feature limit and new-VIP-time calls as Singles.
     */
    interface VipApi {

        /**
         * 获取会员等级
         */
        @GET("user/vip")
        fun requestVipList(@Query("isEdu") isEdu: Int? = null): Single<ResultData<List<VIPLevelEntity>>>

        /**
         * This calls the same user/vip path as requestVipList without isEdu, and parses the reply
         * into feature entries instead of levels.
         */
        @GET("user/vip")
        fun requestVipFunctionLimit(): Single<ResultData<List<VIPFeatureEntity>>>

        /**
         * A POST with no body, so Retrofit sends an empty request body; only success or failure is
         * reported.
         */
        @POST("user/vip/setNewVipTime")
        fun requestSetNewVipTime(): Single<ResultData<Any>>


    }


}
