package com.jalvetec.business.data

/**
 * A work entered in the competition. isCompetition: admitted to the competition; isRefuse:
 * refused in review; neither: still in review.
 */
class CompetitionData(
    var id: String = "",
    var number: Int = 0,
    var title: String = "",
    var workThumbnailUrl: String? = null,
    var votes: Int = 0,
    var isCompetition: Boolean = false,
    var isRefuse: Boolean = false,
    var userInfo: UserInfo? = null
)
