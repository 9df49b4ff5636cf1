/*
 * Integer event codes in two blocks: 0x101 to 0x105 for refresh events and 0x201, 0x202 for
 * creation events; all seven values differ.
 */
package com.jalvetec.laihuabase.constants

/**
 * @Description: 事件的EventCode
 */
class EventCode {
    companion object {
        const val FIND_HOME_LIST_REFRESH = 0x101
        const val FIND_GREAT_STATE_REFRESH = 0x102
        const val TEMPLATE_HOME_LIST_REFRESH = 0x103
        const val COLLEGE_HOME_LIST_REFRESH = 0x104
        const val TEMPLATE_HOME_LIST_REFRESH_LOGIN = 0x105
        //创作
        const val CREATE_CLOSE_DRAWER = 0x201
        const val CREATE_CHANGE_STATE = 0x202
    }
}
