package com.jalvetec.business.data.team

/**
 * A team (co-operative) draft: data is its template JSON.
 */
class TeamDraftBean(
    var id: String = "",
    var title: String = "",
    var data: String = ""
)
