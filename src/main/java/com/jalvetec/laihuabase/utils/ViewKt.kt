/*
 * Show, hide and toggle helpers for views. The Boolean variants map false to GONE, except
 * setVisibleOrInvisible, which uses INVISIBLE and keeps the layout space. Null receivers are
 * ignored.
 */
package com.jalvetec.laihuabase.utils

import android.view.View

fun setVisible(visible: Boolean, vararg views: View) {
    for (v in views) {
        v.setVisible(visible)
    }
}

fun setVisible(visible: Int, vararg views: View) {
    for (v in views) {
        v.visibility = visible
    }
}

fun View?.setVisible(visible: Int) {
    this?.visibility = visible
}

fun View?.setVisible(visible: Boolean) {
    this ?: return
    val state = if (visible) View.VISIBLE else View.GONE
    // Skips the write when the state is unchanged.
    if (state == visibility) {
        return
    }
    visibility = state
}

fun View?.toggleVisible() {
    this ?: return
    visibility = if (visibility == View.VISIBLE) {
        View.GONE
    } else {
        View.VISIBLE
    }
}

fun View.setVisibleOrInvisible(visible: Boolean) {
    val state = if (visible) View.VISIBLE else View.INVISIBLE
    if (state == visibility) {
        return
    }
    visibility = state
}
