package com.jalvetec.business.data

/**
 * Number of elements of one material type.
 */
class ElementNumData(
    var type: Int = 0,
    var count: Int = 0
)
