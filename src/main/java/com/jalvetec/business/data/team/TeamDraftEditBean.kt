package com.jalvetec.business.data.team

/**
 * Result of opening a team draft for editing: the server draft id and whether the dev server
 * serves it.
 */
class TeamDraftEditBean(
    val id: String?,
    val isDev: Boolean
)
