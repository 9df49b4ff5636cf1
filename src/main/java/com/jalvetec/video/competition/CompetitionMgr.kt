/*
 * Holds one process-wide copy of the competition configuration. requestCompetitionInfo fetches it
 * in the background and stores the payload in mCompetitionInfo. Every other method reads that
 * shared field and has a fallback for when it is still null. Until a successful response arrives,
 * the flag checks return false (unless DEBUG), getCompetitionId returns -1, the URL getters return
 * DEFAUTL_URL and the share texts come from string resources. Callers only see server values after
 * the response callback has written the field.
 */
package com.jalvetec.video.competition

import com.jalvetec.business.data.CompetitionInfo
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

object CompetitionMgr {

    /**
     * When true, canVote and canSubmit return true whatever the fetched flags say.
     */
    val DEBUG = false

    val DEFAUTL_URL = "https://www.videoapp.example/"
    private val TAG = "CompetitionMgr"


    /**
     * Set true only by a successful result and false only by a request error. A result that is not
     * a success leaves this flag and mCompetitionInfo unchanged.
     */
    var sIsSuccess = false
    var mCompetitionInfo : CompetitionInfo ?= null

    /**
     * Subscribes on Schedulers.io() and returns at once, so the getters below reflect the result
     * only after the success callback has run.
     */
    fun requestCompetitionInfo() {
        JalvetecLogger.d("开始请求大赛")
        val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.CompetitionApi::class.java)
        api.getCompetitionInfo()
            .build()
            .subscribeOn(Schedulers.io())
            .subscribe(
                Consumer<ResultData<CompetitionInfo>> {
                    if (it.isSuccess()) {
                        JalvetecLogger.t(TAG)
                        JalvetecLogger.d("请求大赛成功")
                        sIsSuccess = true
                        mCompetitionInfo = it.data
                        JalvetecLogger.t(TAG)
                        JalvetecLogger.d("替换后" + getApplyUrl() )
                    }
            }, Consumer {
                sIsSuccess = false
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("获取大赛信息失败")

            })

    }

    fun isConfigValidate() : Boolean {
        return sIsSuccess
    }

    fun canVote(): Boolean {
        // Example: with vote = 1 this is true. With no info loaded, vote is null, null == 1 is
        // false, and since DEBUG is false the result is false.
        return if(mCompetitionInfo?.vote == 1) {
            true
        } else if(DEBUG) {
            true
        } else false
    }

    fun canSubmit(): Boolean {
        return if(mCompetitionInfo?.submit == 1) {
            true
        } else if(DEBUG) {
            true
        } else false
    }

    fun getCompetitionId(): Int {
        // -1 means no info is loaded or it has no promotionId.
        return mCompetitionInfo?.promotionId ?: -1
    }

    fun getCanvassUrl(): String {
        return mCompetitionInfo?.canvassUrl ?: DEFAUTL_URL
    }

    fun getCompetitionDetailsUrl(): String {
        return mCompetitionInfo?.promDetailLinkto ?: DEFAUTL_URL
    }

    fun isEnd(): Boolean {
        return mCompetitionInfo?.end == 1
    }

    fun getVoteStartTime(): String {
        return mCompetitionInfo?.voteStartTime ?: ""
    }

    fun isDialogShow(): Boolean {
        // Unlike the == 1 checks, any non-zero dialogType counts, so 2 shows the dialog too.
        return mCompetitionInfo != null && mCompetitionInfo!!.dialogType != 0
    }

    fun isBannerShow(): Boolean {
        return mCompetitionInfo != null && mCompetitionInfo!!.bannerType != 0
    }

    fun isNeedSignup(): Boolean {
        return mCompetitionInfo?.hasApply == 1
    }

    fun getApplyUrl(): String {
        // Passes promDetailLinkto through LhStringUtils.replaceApplyUrl with fixed segment
        // arguments. If the info or the link is null, the result is DEFAUTL_URL.
        return mCompetitionInfo?.promDetailLinkto?.let {
            LhStringUtils.replaceApplyUrl(it,"/", "main", "information")
        } ?: DEFAUTL_URL
    }

    fun getShareTitle(): String {
        val titleOfShare = mCompetitionInfo?.titleOfShare
        // A null title, or one LhStringUtils.isEmpty treats as empty, falls back to the localized
        // resource text.
        return if(titleOfShare == null || LhStringUtils.isEmpty(titleOfShare)) {
            R.string.share_competition_title.getS()
        } else {
            titleOfShare
        }
    }

    fun getShareDescription(): String {
        val descriptionOfShare = mCompetitionInfo?.descriptionOfShare
        return if(descriptionOfShare == null || LhStringUtils.isEmpty(descriptionOfShare)) {
            R.string.share_competition_desc.getS()
        } else {
            descriptionOfShare
        }
    }

    //给我投票 title
    fun getShareCanvassTitle(nickName: String): String {
        val titleOfCanvass = mCompetitionInfo?.titleOfCanvass
        return if(titleOfCanvass == null || LhStringUtils.isEmpty(titleOfCanvass)) {
            R.string.get_vote_title.getS(nickName)
        } else {
            // The server text is appended straight after nickName with no separator, e.g. "A" and
            // "B" give "AB". The resource fallback above takes nickName as a format argument
            // instead.
            nickName + titleOfCanvass
        }
    }

    //给我投票 desc
    fun getShareCanvassDesc(): String {
        val descriptionOfCanvass = mCompetitionInfo?.descriptionOfCanvass
        return if(descriptionOfCanvass == null || LhStringUtils.isEmpty(descriptionOfCanvass)) {
            R.string.get_vote_desc.getS()
        } else {
            descriptionOfCanvass
        }
    }
}
