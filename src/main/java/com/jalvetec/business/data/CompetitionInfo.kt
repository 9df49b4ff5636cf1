package com.jalvetec.business.data

/**
 * Settings of the running video competition. The flags are 1 for yes: vote (voting open), submit
 * (entries open), end, hasApply (sign-up needed); dialogType and bannerType non-zero show the
 * dialog and the banner.
 */
class CompetitionInfo(
    var promotionId: Int = -1,
    var vote: Int = 0,
    var submit: Int = 0,
    var end: Int = 0,
    var hasApply: Int = 0,
    var dialogType: Int = 0,
    var bannerType: Int = 0,
    var voteStartTime: String? = null,
    var canvassUrl: String? = null,
    var promDetailLinkto: String? = null,
    var titleOfShare: String? = null,
    var descriptionOfShare: String? = null,
    var titleOfCanvass: String? = null,
    var descriptionOfCanvass: String? = null
)
