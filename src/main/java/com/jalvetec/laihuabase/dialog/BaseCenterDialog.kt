/*
 * Centers the BaseDialog window; subclasses still supply style, layout and views.
 */
package com.jalvetec.laihuabase.dialog

import android.content.Context
import android.view.Gravity

abstract class BaseCenterDialog(context: Context) : BaseDialog(context) {

    override fun getGravity(): Int {
        return Gravity.CENTER
    }
}
