/*
 * Wraps an item of any type with an ItemType naming which kind of home row it is, such as banner,
 * section or divider.
 */
package com.jalvetec.business.data

data class HomeWrapperEntity<T>(
    var type: ItemType,
    var item: T
) {
    enum class ItemType(value: Int) {
        BANNER(0),
        SECTION(1),
        VERTICAL_TEMPLATE(2),//列表面板模版
        HORIZONTAL_TEMPLATE(3),//列表面板种类
        DIVIDER(4),//分割线
        TOFU_BLOCK(5),
        VERTICAL_PLACEHOLDER_TEMPLATE(6),
    }
}
