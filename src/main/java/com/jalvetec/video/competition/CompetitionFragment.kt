/*
 * Shows a paged, pull-to-refresh list of the user's competition works, loaded from the competition
 * works API with the own flag set. The adapter wires the vote, play and delete clicks once per
 * created row in onViewCreate, while showItem refills text, images and visibility every time a row
 * is bound to data. Voting opens a share screen whose link is the canvass URL from CompetitionMgr
 * followed by the work id. The load presenter takes the activity id from the fragment arguments
 * and falls back to CompetitionMgr when it is absent.
 */
package com.jalvetec.video.competition

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.CompetitionData
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.framework.utils.function.clipChild
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.getSafeNull
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.AbsRefreshFragment
import com.jalvetec.laihuabase.base.SimpleLoadPresenter
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.load.baseLoadParam
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.laihuabase.widget.CircleImageView
import com.jalvetec.laihuabase.widget.itemdecoration.ListItemDecoration
import com.jalvetec.video.R
import com.jalvetec.video.creation.ui.gotoShareActivity
import com.jalvetec.video.share.ShareBean
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class CompetitionFragment : AbsRefreshFragment<CompetitionData>() {

    override fun getAdapter(): AcrobatAdapter<CompetitionData> = AcrobatAdapter {
        itemDSL {
            resId(R.layout.layout_compention_item)
            // Listeners are created once per view holder and outlive any single bind, so they look
            // up the item through viewHolder.adapterPosition at click time rather than capturing
            // it; the lookup result is null-checked before use.
            onViewCreate { _, view, viewHolder ->
                view.round(5f)
                val btnVote = view.findViewById<Button>(R.id.btn_get_votes)
                btnVote.setOnClickListener {
                    // The voting window is checked again on click because it can close after the
                    // row was bound; when it is closed, a toast shows the start time from
                    // CompetitionMgr instead.
                    if (CompetitionMgr.canVote()) {
                        val item = rAdapter.data.getSafeNull(viewHolder.adapterPosition)
                        item?.apply {
                            getTheVotes(id, workThumbnailUrl.getRealUrl())
                        }
                    } else {
                        ToastUtils.show(
                            getString(
                                R.string.vote_not_start,
                                CompetitionMgr.getVoteStartTime()
                            )
                        )
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                }
                fun gotoPalForItem() {
                    rAdapter.data.getSafeNull(viewHolder.adapterPosition)?.apply {
                        // playback of the work is not handled yet
                        activity?.run {

                        }
                    }
                }
                val iPlay = view.findViewById<ImageView>(R.id.item_mine_competition_play)
                iPlay.click {
                    gotoPalForItem()
                }
                val iDelete = view.findViewById<ImageView>(R.id.iv_delete)
                iDelete.click {
                    // This requires the host activity to be MineCompetitionActivity; the cast
                    // throws if the fragment is placed in any other activity.
                    rAdapter.data.getSafeNull(viewHolder.adapterPosition)?.run {
                        (activity as MineCompetitionActivity).deleteMineWork(this.id)
                    }
                }
                val flLayout = view.findViewById<FrameLayout>(R.id.item_mine_competition_layout)
                flLayout.round(2f)

                val statusTxt = view.findViewById<TextView>(R.id.tv_competition_status)
                // Only the status label's background is set here; its text depends on the data, so
                // showItem sets it.
                statusTxt.round(2f,parseColor("#99000000"))
            }
            showItem { d, _, view ->
                d.userInfo?.run {
                    val txt = view.findViewById<TextView>(R.id.tv_user_nickname)
                    txt.text = nickname ?: ""
                    val headImgUrl = this.headImgUrl
                    val iFace = view.findViewById<CircleImageView>(R.id.iv_user_face)
                    loadImage(this@CompetitionFragment, headImgUrl, iFace, R.drawable.def_user_icon, R.drawable.def_user_icon)
                }
                // Without this branch, a work with no userInfo would show the previous row's
                // nickname and face; passing an empty URL makes loadImage fall back to the default
                // icon.
                if (d.userInfo == null) {
                    view.findViewById<TextView>(R.id.tv_user_nickname).text = ""
                    loadImage(this@CompetitionFragment, "", view.findViewById<CircleImageView>(R.id.iv_user_face), R.drawable.def_user_icon, R.drawable.def_user_icon)
                }
                val iView = view.findViewById<ImageView>(R.id.item_mine_competition_cover)
                loadImage(this@CompetitionFragment, d.workThumbnailUrl, iView)
                val number = d.number
                val title = d.title
                // For example, number 12 and title "Spring" give "12   Spring", with three spaces
                // between them.
                val userInfo = String.format("%d   %s", number, title)
                val txtUserInfo = view.findViewById<TextView>(R.id.tv_user_info)
                txtUserInfo.text = userInfo

                val votesTxt = view.findViewById<TextView>(R.id.tv_number_of_votes)
                votesTxt.text = getString(R.string.competition_votes, d.votes)
                val statusTxt = view.findViewById<TextView>(R.id.tv_competition_status)
                statusTxt.text = getS(getCompetitionStatus(d))

                val deleteIv = view.findViewById<ImageView>(R.id.iv_delete)
                // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or
                // not a work can be deleted.
                deleteIv.visibility = if (!d.isCompetition) View.VISIBLE else View.INVISIBLE

                // The vote button needs both an open voting window and a work that is in
                // competition.
                view.findViewById<Button>(R.id.btn_get_votes).setVisible(CompetitionMgr.canVote() && d.isCompetition)
            }
        }
    }

    /**
     * Order matters: isCompetition is checked before isRefuse, so a work with both flags counts as
     * in competition; a work with neither flag reads as in review.
     */
    fun getCompetitionStatus(data: CompetitionData): Int {
        return when {
            data.isCompetition -> R.string.competition_in_working
            data.isRefuse -> R.string.competition_in_refuse
            else -> R.string.competition_in_review
        }
    }

    /**
     * The link is a plain concatenation of the canvass URL and workId. The activity!! call throws
     * if the fragment is detached when a vote is clicked.
     */
    fun getTheVotes(workId: String, coverUrl: String) {
        val voteUrl = CompetitionMgr.getCanvassUrl() + workId
        gotoShareActivity(
            activity!!, 6, ShareBean.Builder().setTitle(
                getString(
                    R.string.get_vote_title,
                    AccountMgr.getAccountInfo()?.nickname
                )
            ).setDes(getString(R.string.get_vote_desc)).setCover(coverUrl).setUrl(
                voteUrl
            ).setSource("拉票活动").creative()
        )
    }

    override fun init(savedInstanceState: Bundle?) {
        // super.init must run first, because it sets up recyclerView and smartRefreshLayout, which
        // the code below uses.
        super.init(savedInstanceState)
        recyclerView.apply {
            // Only the top padding changes, to 20dp; the other sides keep their existing values.
            setPadding(paddingLeft, dip2px(20f), paddingRight, paddingBottom)
            clipChild(false)
            smartRefreshLayout.setBackgroundColor(parseColor("#faf9ff"))
            this.addItemDecoration(ListItemDecoration(dip2px(12f)))
        }

    }

    override fun getLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(context)
    }

    /**
     * The competition id is read from the arguments once, when the presenter is created, and the
     * same value is reused for every later page request.
     */
    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<CompetitionData> {
        val competitionId = arguments?.getString(MineCompetitionActivity.KEY_ID)

        return object : SimpleLoadPresenter<CompetitionData>(this) {
            override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<CompetitionData>>> {
                // The page index comes from isLoadMore. Every request sends activityId and own = 1
                // along with the base paging parameters.
                val map = baseLoadParam(numDataOfPage, getPageIndex(isLoadMore))
                map["activityId"] = competitionId ?: CompetitionMgr.getCompetitionId()
                map["own"] = 1
                return RetrofitMgr.commonRetrofit.create(JalveTecApi.CompetitionApi::class.java)
                    .getCompetitionWorks(map).setCheckEmpty(true)
            }
        }
    }
}
