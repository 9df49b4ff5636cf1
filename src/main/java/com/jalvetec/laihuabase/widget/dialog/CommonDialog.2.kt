package com.jalvetec.laihuabase.widget.dialog

import android.content.Context
import android.os.Bundle

/**
 * Resolves the three string resources and passes them to the string overload. getString throws
 * Resources.NotFoundException for an id that does not exist.
 */
fun getDialogInstance(
    context: Context,
    leftResourceId: Int,
    rightResourceId: Int,
    titleId: Int,
    canTouchoutslide: Boolean = false
): CommonDialog {
    val left = context.resources.getString(leftResourceId)
    val right = context.resources.getString(rightResourceId)
    val title = context.resources.getString(titleId)
    return getDialogInstance(left, right, title, canTouchoutslide)
}

fun getDialogInstance(
    left: String,
    right: String,
    title: String,
    canTouchoutslide: Boolean = false
): CommonDialog {

    val bundle = Bundle()
    bundle.putString("left", left)
    bundle.putString("right", right)
    bundle.putString("title", title)
    bundle.putBoolean("touch_out_slide", canTouchoutslide)

    // right goes on the positive button and left on the negative one. The other overloads keep the
    // same mapping.
    val commonDialog = CommonDialog.Builder()
        .setPositiveButtonText(right)
        .setNegativeButtonText(left)
        .setTitleText(title)
        .setOutSideFinish(canTouchoutslide)
        .create()

    return commonDialog
}

fun getDescDialogInstance(
    left: String,
    right: String,
    desc: String,
    title: String,
    canTouchoutslide: Boolean = false
): CommonDialog {

    val bundle = Bundle()
    bundle.putString("left", left)
    bundle.putString("right", right)
    bundle.putString("title", title)
    bundle.putBoolean("touch_out_slide", canTouchoutslide)

    // desc is set through setDescription_2. The title and buttons match the two-button overload.
    val commonDialog = CommonDialog.Builder()
        .setPositiveButtonText(right)
        .setNegativeButtonText(left)
        .setTitleText(title)
        .setDescription_2(desc)
        .setOutSideFinish(canTouchoutslide)
        .create()

    return commonDialog
}

fun getDialogInstance(
    left: String,
    right: String,
    center: String,
    title: String,
    canTouchoutslide: Boolean = false
): CommonDialog {

    val bundle = Bundle()
    bundle.putString("left", left)
    bundle.putString("right", right)
    bundle.putString("title", title)
    bundle.putString("center", center)
    bundle.putBoolean("touch_out_slide", canTouchoutslide)

    // center fills the normal button, alongside left (negative) and right (positive).
    val commonDialog = CommonDialog.Builder()
        .setPositiveButtonText(right)
        .setNegativeButtonText(left)
        .setNormalButtonText(center)
        .setTitleText(title)
        .setOutSideFinish(canTouchoutslide)
        .create()

    return commonDialog
}

fun getDialogInstance(
    center: String,
    title: String,
    canTouchoutslide: Boolean = false
): CommonDialog {

    val bundle = Bundle()
    bundle.putString("center", center)
    bundle.putBoolean("touch_out_slide", canTouchoutslide)
    bundle.putString("title", title)

    // With a single button, center goes on the positive button and no negative text is set.
    val commonDialog = CommonDialog.Builder()
        .setPositiveButtonText(center)
        .setTitleText(title)
        .setOutSideFinish(canTouchoutslide)
        .create()

    return commonDialog
}
