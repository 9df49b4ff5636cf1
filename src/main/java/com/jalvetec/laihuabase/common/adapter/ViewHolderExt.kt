/*
 * Helpers for ViewHolder that look up the item by adapterPosition when an event fires, not when it
 * is bound, so a callback always gets the item currently at that row. Clicks are also reported to
 * Sensors Data auto-tracking after the action runs.
 */
package com.jalvetec.laihuabase.common.adapter

import android.view.View
import android.widget.TextView
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

fun <T> ViewHolder<T>.setText(view: View, text: String?) {
    view.apply {
        // Views that are not a TextView are left untouched.
        if (this is TextView) {
            // Null or empty text clears the view, so a recycled view does not keep showing
            // text from an earlier item.
            this.text = text
        }
    }
}

fun <T> ViewHolder<T>.getItem(action: (item: T) -> Unit) {
    val adapterPosition = adapterPosition
    // adapterPosition is -1 while the item is removed or its layout is pending, and the action is
    // skipped then.
    if (adapterPosition >= 0) {
        action(adapter.getData()[adapterPosition])
    }
}


private fun <T> ViewHolder<T>.getItemB(action: (item: T) -> Boolean): Boolean {
    val adapterPosition = adapterPosition
    if (adapterPosition >= 0) {
        return action(adapter.getData()[adapterPosition])
    }
    // Returning false leaves the long click unconsumed.
    return false
}

fun <T> ViewHolder<T>.onClick(view: View, action: (item: T) -> Unit) {
    view.setOnClickListener {
        getItem(action)
        SensorsDataAutoTrackHelper.trackViewOnClick(it);
    }
}

fun <T> ViewHolder<T>.onLongClick(view: View, action: (item: T) -> Boolean) {
    view.setOnLongClickListener {
        return@setOnLongClickListener getItemB(action)
    }
}
