package com.jalvetec.business.data

/**
 * Number of materials of one type that match a search keyword.
 */
class MaterialCountData(
    var type: Int = 0,
    var count: Int = 0
)
