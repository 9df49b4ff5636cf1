/*
 * Carries an integer type code and an optional payload; the companion object defines the known
 * type codes.
 */
package com.jalvetec.laihuabase.rxbus2.event

/**
 * 各业务模块向soom发送请求的事件
 */

class RxbusSoomCommonEvent(
        var type: Int,
        var event: Any?
) {
    companion object {

        /**
         * soom业务：偶发，选择模块时打开模块选择页
         */
        const val SOOM_MODULE_SELECTED_IMAGE_OPRATION = 1
    }
}
