package com.jalvetec.framework.utils

import androidx.recyclerview.widget.RecyclerView

/**
 * Turns off the list's default item animations (add, remove, move and change).
 */
fun RecyclerView.closeDefAnim() {
    itemAnimator = null
}
