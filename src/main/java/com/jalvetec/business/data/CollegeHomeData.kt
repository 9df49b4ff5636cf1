/*
 * Bundles banner entries and college categories into one object; the list references are fixed,
 * but their contents stay mutable.
 */
package com.jalvetec.business.data

import com.jalvetec.laihuabase.model.CollegeCategory

data class CollegeHomeData(
        val banners: ArrayList<BannerData>,
        val categorys: ArrayList<CollegeCategory>
)
