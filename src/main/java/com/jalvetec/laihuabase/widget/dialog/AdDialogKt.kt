/*
 * Creates an AdDialog with the URL stored under the "url" argument that AdDialog.init reads.
 */
@file:JvmName("AdDialogKt")

package com.jalvetec.laihuabase.widget.dialog

import android.os.Bundle

fun getDialogInstance(url: String): AdDialog {
    val bundle = Bundle()
    bundle.putString("url", url)
    val dialog = AdDialog()
    dialog.arguments = bundle
    return dialog
}
