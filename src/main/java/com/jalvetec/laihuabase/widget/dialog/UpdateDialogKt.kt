/*
 * Builds an UpdateDialog carrying the title, description and force flag in the argument bundle
 * that its init reads.
 */
@file:JvmName("UpdateDialogKt")

package com.jalvetec.laihuabase.widget.dialog

import android.os.Bundle

fun getUpdateDialog(title : String, desc : String, isForce : Boolean) : UpdateDialog {
    return UpdateDialog().apply {
        val bundle = Bundle()
        bundle.putString("desc", desc)
        bundle.putString("title", title)
        bundle.putBoolean("isForce", isForce)
        this.arguments = bundle
    }
}
