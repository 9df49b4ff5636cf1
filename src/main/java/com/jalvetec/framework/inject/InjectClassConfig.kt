/*
 * Maps each injectable component to the class name Injection instantiates reflectively.
 */
package com.jalvetec.framework.inject

enum class InjectClassConfig(val className: String) {
    DaoSession("com.jalvetec.standard.data.dao.DaoSession"),
    AppComponent("com.jalvetec.standard.inject.AppComponent"),
}
