/*
 * Holds home template groups and favorite templates in two mutable lists. Each add call replaces
 * that list's contents in place, so code holding the same list object sees the new items.
 */
package com.jalvetec.business.data

data class TemplatesWrapperData(
    var data: ArrayList<HomeTemplateData>,
    var favoritesTemplate: MutableList<TemplateData>
) {
    fun addTempletes(list: List<HomeTemplateData>?) {
        data.clear()
        // A null argument leaves the list empty, because adding an empty list changes nothing
        // after the clear.
        if (null == list) data.addAll(listOf())
        else data.addAll(list)
    }

    fun addFavoritesTemplate(list: List<TemplateData>?) {
        favoritesTemplate.clear()
        if (null == list) favoritesTemplate.addAll(listOf())
        else favoritesTemplate.addAll(list)
    }

    fun clear() {
        data.clear()
        favoritesTemplate.clear()
    }
}
