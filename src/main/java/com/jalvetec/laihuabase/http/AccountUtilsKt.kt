/*
 * Prefixes key with the current user id, giving each account its own keys.
 */
@file:JvmName("AccountUtilsKt")

package com.jalvetec.laihuabase.http

import android.text.TextUtils

fun getUserKey(key: String): String {
    return TextUtils.concat(AccountUtils.userId.toString(), key).toString()
}
