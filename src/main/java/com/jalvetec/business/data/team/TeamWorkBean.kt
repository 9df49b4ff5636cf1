package com.jalvetec.business.data.team

/**
 * A finished work of a team.
 */
class TeamWorkBean(
    var id: String = "",
    var title: String = "",
    var url: String = ""
)
