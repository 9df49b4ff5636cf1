package com.jalvetec.business.data

import java.io.Serializable

/**
 * The category a CategoryData row points at.
 */
class InnerCategory(
    var id: Int = 0,
    var name: String = ""
) : Serializable
