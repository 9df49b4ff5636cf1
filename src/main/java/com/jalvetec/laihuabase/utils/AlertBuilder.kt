package com.jalvetec.laihuabase.utils

import android.app.AlertDialog
import android.content.Context

/**
 * Receiver of askDialog's block: a system alert dialog with the given title, shown by [show].
 */
class AlertBuilder(ctx: Context, title: String = "") {
    val builder: AlertDialog.Builder = AlertDialog.Builder(ctx).setTitle(title)

    fun show(): AlertDialog = builder.show()
}
