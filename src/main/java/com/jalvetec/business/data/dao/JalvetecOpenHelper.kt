package com.jalvetec.business.data.dao

import android.content.Context
import android.util.Log
import org.greenrobot.greendao.database.Database

/**
 * Opens the app database. Unlike DaoMaster.DevOpenHelper it keeps the stored drafts on a schema
 * upgrade: it only creates the tables that are missing.
 */
class JalvetecOpenHelper(context: Context, name: String) : DaoMaster.OpenHelper(context, name) {

    override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
        Log.i("greenDAO", "Upgrading schema from version $oldVersion to $newVersion")
        DaoMaster.createAllTables(db, true)
    }
}
