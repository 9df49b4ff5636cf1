/*
 * Declares the callbacks a team-draft view receives for list, detail, edit-open, save, heartbeat,
 * resource, change and work-list results. Every callback has an empty default body, so an
 * implementing view overrides only those it handles. Failures come through the same callback as
 * successes, with isSuccess false or a code plus a message.
 */
package com.jalvetec.business.creation.team

import com.jalvetec.business.data.team.TeamDraftBean
import com.jalvetec.business.data.team.TeamResourceBean
import com.jalvetec.business.data.team.TeamWorkBean
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.mvp.IBaseView

import java.util.ArrayList

interface TeamDraftContract {
    interface ITeamDraftView : IBaseView {
        fun onTeamDraftList(isSuccess : Boolean, list : List<TeamDraftBean>?, code : Int, msg : String?) {}

        fun onTeamDraftDetail(isSuccess : Boolean, t : TeamDraftBean?, msg : String?) {}

        fun onTeamDraftEdit(isSuccess : Boolean, teamDraftUpdateId : String?, msg : String?, originJson : String?, isDev: Boolean) {}

        fun onTeamDraftUpdate(isSuccess: Boolean, isUpdate: Int, msg: String?) {}

        fun onWebDraftSaveSyn(isSuccess: Boolean, result: ResultData<Any>?, msg: String?) {}

        fun onTeamDraftHeartBeat(code : Int, msg : String?) {}

        fun onTeamResource(isSuccess: Boolean, list: ArrayList<TeamResourceBean>?, msg: String?) {}

        fun onTeamDraftChange(change : Boolean) {}

        fun onTeamWorkList(isSuccess: Boolean, list: List<TeamWorkBean>?, msg: String?) {}
    }
}
