/*
 * Declares the team-draft calls as RxJava Singles. Most wrap their data in ResultData. Opening a
 * draft instead emits a TeamDraftEditBean directly, the heartbeat is typed Void, and the change
 * check emits a Boolean.
 */
package com.jalvetec.business.ibusiness

import com.jalvetec.business.core.IJalveTecBusiness
import com.jalvetec.business.data.team.TeamDraftBean
import com.jalvetec.business.data.team.TeamDraftEditBean
import com.jalvetec.business.data.team.TeamResourceBean
import com.jalvetec.laihuabase.model.ResultData
import io.reactivex.Single

/**
 * Team (co-operative) drafts: list, open, update, keep alive.
 */
interface ITeamDraftBusiness : IJalveTecBusiness {

    fun loadTeamDraftList(pIndex: Int, sOfPage: Int, fPage: Int): Single<ResultData<List<TeamDraftBean>>>

    fun loadTeamDraftDetail(id : String) : Single<ResultData<TeamDraftBean>>

    fun loadTeamDraftOpen(id: String, isDev: Boolean, source: String): Single<TeamDraftEditBean>

    /**
     * title, duration, isQuit and isUpdate are nullable, so a caller may pass null for any of
     * them.
     */
    fun loadTeamDraftUpdate(id: String, title: String?, duration: Int?, isQuit : Int?, isUpdate : Int?) : Single<ResultData<Any>>

    fun loadTeamHeartBeat(id: String): Single<Void>

    /**
     * Resource lists come back as ArrayList inside ResultData, unlike the List of the draft list.
     */
    fun loadTeamResourceList(type: Int, pIndex: Int, sOfPage: Int, fPage: Int): Single<ResultData<ArrayList<TeamResourceBean>>>

    fun loadTeamDraftChange(): Single<Boolean>
}
