package com.jalvetec.business.data.team

/**
 * A file in a team's shared resources.
 */
class TeamResourceBean(
    var id: String = "",
    var type: Int = 0,
    var url: String = ""
)
