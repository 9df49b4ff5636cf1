/*
 * Eager singleton that opens the app database once and keeps one DAO session that all callers
 * share.
 */
package com.jalvetec.business.data.dao

import android.content.Context
import com.jalvetec.framework.inject.Injection

class DaoManager private constructor() {
    private val context: Context = Injection.getAppInject().application

    val session: DaoSession

    init {
        val helper = JalvetecOpenHelper(context, DATABASE_NAME)
        val db = helper.writableDb
        val mDaoMaster = DaoMaster(db)
        session = mDaoMaster.newSession()
    }

    fun clearSession() {
        session.clear()
    }

    companion object {
        /**
         * Must stay above instance, because companion properties initialize in order and the
         * constructor reads this name.
         */
        private var DATABASE_NAME = "jalvetec_kt.db"
        val instance = DaoManager()

        @JvmName("instanceOf")
        fun getInstance(): DaoManager = instance
    }

}
