/*
 * Holds two mutable SelectorBean lists, and equality compares their contents element by element.
 */
package com.jalvetec.business.data.mine

import com.jalvetec.business.data.common.SelectorBean

data class WorkUseBean(
    val professionList: MutableList<SelectorBean>,
    val videoUsageList: MutableList<SelectorBean>
)
