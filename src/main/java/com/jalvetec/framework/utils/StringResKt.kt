package com.jalvetec.framework.utils

import androidx.annotation.StringRes

/**
 * The app's string resource, with args filled into its format placeholders.
 */
fun getS(@StringRes id: Int, vararg args: Any?): String {
    return if (args.isEmpty()) {
        Utils.getResources().getString(id)
    } else {
        Utils.getResources().getString(id, *args)
    }
}

/**
 * Same as getS(id, args), called on the resource id: R.string.name.getS().
 */
@JvmName("getSOfId")
fun Int.getS(vararg args: Any?): String =
    if (args.isEmpty()) Utils.getResources().getString(this) else Utils.getResources().getString(this, *args)
